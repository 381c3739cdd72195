/*
 * Checks how an incarnated soul, its vessel and its fragments respond to game events on a server
 * driven by the ModTestBase helpers: shrine placement on chunk load, resonance pings, fragment
 * protection, offline possession, takeover, arena sealing and command guards. Most tests begin
 * with incarnate() or incarnateWithVessel(). They then advance the server with tick(n) so that
 * queued packets and events are handled before any assertion runs. Player state is read back
 * through IncarnationDataUtil, and chat(player) gives the lines that player received. Players join
 * and leave through StandInLauncher, and the dev field is reassigned whenever Dev rejoins.
 */
package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

import radon.jujutsu_kaisen.block.entity.DisplayCaseBlockEntity;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.entity.DomainExpansionEntity;
import radon.jujutsu_kaisen.entity.HeianSukunaEntity;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.EnchainRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ShrineTeleportRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.UpdateIncarnationClientConfigC2SPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.FragmentAnchorResolver;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.world.IncarnationShrineLocatorData;

class HostEventsTest extends ModTestBase {
    /**
     * Gives Dev 500 experience and sends IncarnateC2SPacket(2), then ticks twice so the server
     * handles the packet. fragmentOf builds fragments by hand with the same 2 and 500.0F.
     */
    private void incarnate() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
    }

    @Test
    void loadingAScheduledChunkPlacesTheShrineWithItsFragment() {
        incarnate();
        tick(100);
        CompoundTag pending = IncarnationDataUtil.getPendingShrines(dev).getCompound(0);
        int x = pending.getInt("x");
        int z = pending.getInt("z");

        // x >> 4 is floor division by 16, which gives the chunk coordinate: x = 37 gives chunk 2
        // and x = -1 gives chunk -1. Loading that chunk is the event under test.
        server.overworld().getChunk(x >> 4, z >> 4);
        tick(2);

        BlockPos shrine = null;
        // Scans y 40 to 69 over a 5 by 5 column around (x, z) and keeps the last
        // DisplayCaseBlockEntity found. If none turns up, shrine stays null and the cast below
        // fails the test.
        for (int y = 40; y < 70; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (server.overworld().getBlockEntity(new BlockPos(x + dx, y, z + dz)) instanceof DisplayCaseBlockEntity) {
                        shrine = new BlockPos(x + dx, y, z + dz);
                    }
                }
            }
        }
        DisplayCaseBlockEntity displayCase = (DisplayCaseBlockEntity) server.overworld().getBlockEntity(shrine);
        assertTrue(displayCase.getItem().getItem() instanceof IncarnatedFragmentItem);
        assertEquals(dev.getUUID(), displayCase.getItem().getTag().getUUID(IncarnatedFragmentItem.TAG_OWNER_UUID));
        assertTrue(IncarnationDataUtil.getPendingShrines(dev).getCompound(0).getBoolean("placed"));
        // Searching from the display case's own position only succeeds if
        // IncarnationShrineLocatorData recorded the shrine there.
        assertTrue(IncarnationShrineLocatorData.findNearest(server.overworld(), shrine, 1) != null);
    }

    @Test
    void aSoulIsLeashedAboveGroundAtItsFarShrine() {
        incarnate();
        tick(2);

        BlockPos shrine = IncarnationDataUtil.getShrinePositions(dev).get(0);
        // The distance uses Dev's own Y, so only the horizontal offset counts: a squared distance
        // under 100 means within 10 blocks of shrine 0. The soul must also be held at exactly Y
        // 65.
        assertTrue(dev.distanceToSqr(shrine.getX(), dev.getY(), shrine.getZ()) < 100.0D);
        assertEquals(65.0D, dev.getY());
    }

    @Test
    void aSoulSeesSoulResonanceAndPingsFollowTheClientSetting() {
        incarnate();
        tick(40);
        // Reads the client's overlay message and checks that at least one ClientboundSoundPacket
        // went out to Dev.
        assertTrue(net.minecraft.client.Minecraft.m_91087_().gui.getOverlayMessage().getString().startsWith("Soul Resonance"));
        assertTrue(dev.connection.connection.getSent().stream().anyMatch(ClientboundSoundPacket.class::isInstance));

        // After the setting is turned off, the sound count taken one tick later must not change
        // over the following 100 ticks.
        IncarnationPacketHandler.INSTANCE.sendToServer(new UpdateIncarnationClientConfigC2SPacket(false));
        tick(1);
        int sounds = (int) dev.connection.connection.getSent().stream().filter(ClientboundSoundPacket.class::isInstance).count();
        tick(100);
        assertEquals(sounds, dev.connection.connection.getSent().stream().filter(ClientboundSoundPacket.class::isInstance).count());
    }

    @Test
    void resonancePingsComeFasterNearerTheFragment() {
        incarnate();
        tick(40);
        // The anchor is where the selected fragment resolves to. Dev is first put on it and then
        // 90 blocks along +x, and the ping rates are compared.
        var anchor = FragmentAnchorResolver.resolveSelectedFragmentAnchor(dev, IncarnationDataUtil.getSelectedShrineIndex(dev), true);

        dev.teleportTo(anchor.level(), anchor.x(), anchor.y(), anchor.z(), 0.0F, 0.0F);
        // 16 pings in 160 ticks is one every 10 ticks at the anchor. 10 pings in 160 ticks at 90
        // blocks is one every 16 ticks.
        assertEquals(16, pingsIn(160));
        dev.teleportTo(anchor.level(), anchor.x() + 90.0D, anchor.y(), anchor.z(), 0.0F, 0.0F);
        assertEquals(10, pingsIn(160));
    }

    @Test
    void travellingToTheSecondFragmentGoesToItsOwnShrine() {
        incarnate();
        tick(20);

        // Request index 1 is the second fragment, which the chat reply calls fragment 2. Dev must
        // land within 10 blocks horizontally of shrine position 1.
        IncarnationPacketHandler.INSTANCE.sendToServer(new ShrineTeleportRequestC2SPacket(1));
        tick(1);
        BlockPos shrine = IncarnationDataUtil.getShrinePositions(dev).get(1);
        assertTrue(dev.distanceToSqr(shrine.getX(), dev.getY(), shrine.getZ()) < 100.0D, dev.blockPosition() + " / " + shrine);
        assertTrue(chat(dev).contains("Attuned to fragment 2."), chat(dev).toString());
    }

    @Test
    void eatingTheSecondFragmentKeepsTheFirstOnesLastHolder() {
        // A claim chance of 100 percent takes the random roll out of the eat call below.
        ConfigHolder.SERVER.vesselClaimChancePercent.set(100);
        incarnate();
        ServerPlayer steve = StandInLauncher.join(server, "Steve");
        // Steve carries fragment 1 for 30 ticks. The block he is on when he leaves is the anchor
        // that fragment 1 is expected to keep.
        steve.getInventory().add(fragmentOf(dev, 1));
        tick(30);
        BlockPos held = steve.blockPosition();
        StandInLauncher.leave(steve);

        // Alex eats fragment 2 of Dev's current incarnation cycle. The binding message shows the
        // claim happened, and fragment 1's stored anchor must still be Steve's last block.
        eat(StandInLauncher.join(server, "Alex"), 2, IncarnationDataUtil.getIncarnationCycle(dev));
        assertTrue(chat(dev).contains("You are now bound to Alex."), chat(dev).toString());
        assertEquals(held, IncarnationDataUtil.getStoredFragmentAnchorPos(dev, 1));
    }

    /**
     * Counts ClientboundSoundPacket objects sent to Dev during the given ticks by subtracting the
     * total before from the total after. Other packet types are ignored.
     */
    private long pingsIn(int ticks) {
        long before = dev.connection.connection.getSent().stream().filter(ClientboundSoundPacket.class::isInstance).count();
        tick(ticks);
        return dev.connection.connection.getSent().stream().filter(ClientboundSoundPacket.class::isInstance).count() - before;
    }

    /**
     * Builds fragment number index for owner, tagged with the owner's UUID, name and current
     * incarnation cycle. The 2 and 500.0F match what incarnate() uses.
     */
    private net.minecraft.world.item.ItemStack fragmentOf(ServerPlayer owner, int index) {
        return IncarnatedFragmentItem.createFragment(IncarnationItems.INCARNATED_FRAGMENT.get(), owner.getUUID(), owner.getScoreboardName(),
                index, 2, 500.0F, 100.0F, IncarnationDataUtil.getIncarnationCycle(owner), null);
    }

    @Test
    void aDroppedFragmentNeverDespawnsNorBreaksAndComesBackFromTheVoid() {
        incarnate();
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        // 6100 ticks is past the 6000-tick age at which vanilla item entities despawn, so an
        // entity still present here was kept. hurt returning false shows that the damage was
        // rejected.
        ItemEntity dropped = alex.drop(fragmentOf(dev, 1), false);
        tick(6100);
        assertFalse(dropped.isRemoved());
        assertFalse(dropped.hurt(alex.damageSources().generic(), 100.0F));

        ItemEntity falling = alex.drop(fragmentOf(dev, 2), false);
        // At Y -200 the item is below the world floor. One tick later the entity must be removed
        // and a fragment must be back in Alex's f_35974_ list.
        falling.setPos(alex.getX(), -200.0D, alex.getZ());
        tick(1);
        assertTrue(falling.isRemoved());
        assertTrue(alex.getInventory().f_35974_.stream().anyMatch(stack -> stack.getItem() instanceof IncarnatedFragmentItem));
    }

    @Test
    void anEnderChestGivesAFragmentBackAndAChestBecomesItsAnchor() {
        incarnate();
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        BlockPos ender = alex.blockPosition().offset(1, 0, 0);
        BlockPos chest = alex.blockPosition().offset(-1, 0, 0);
        server.overworld().setBlock(ender, Blocks.ENDER_CHEST.defaultBlockState(), 3);
        server.overworld().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);

        // Alex uses the ender chest with an empty hand. Fragment 1 is then written into entry 0 of
        // f_36096_.f_38839_ and the container is closed. After that, the ender chest's slot 0 must
        // be empty, the fragment back with Alex, and a refusal shown in chat.
        alex.gameMode.useItemOn(alex, alex.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(null, Direction.UP, ender, false));
        alex.f_36096_.f_38839_.get(0).set(fragmentOf(dev, 1));
        alex.closeContainer();
        assertTrue(alex.getEnderChestInventory().getItem(0).isEmpty());
        assertTrue(alex.getInventory().f_35974_.stream().anyMatch(stack -> stack.getItem() instanceof IncarnatedFragmentItem));
        assertTrue(chat(alex).contains("Incarnated Fragments cannot be stored in Ender Chests."), chat(alex).toString());

        // The same steps on a plain chest keep fragment 2 inside, and the chest's position becomes
        // fragment 2's stored anchor.
        alex.gameMode.useItemOn(alex, alex.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(null, Direction.UP, chest, false));
        alex.f_36096_.f_38839_.get(0).set(fragmentOf(dev, 2));
        alex.closeContainer();
        assertEquals(chest, IncarnationDataUtil.getStoredFragmentAnchorPos(dev, 2));
    }

    @Test
    void aSoulBackWhileItsVesselIsAwayWithoutItsBodyLeavesTheVesselsItems() {
        // Both players leave, so no vessel is online when Dev rejoins. joinLocal's result replaces
        // the dev field, and after 40 ticks Dev must not be possessing.
        ServerPlayer alex = incarnateWithVessel();
        alex.getInventory().f_35974_.set(0, new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));
        StandInLauncher.leave(dev);
        StandInLauncher.leave(alex);
        dev = StandInLauncher.joinLocal(server, "Dev");
        tick(40);
        assertFalse(IncarnationDataUtil.isOfflinePossessing(dev));

        // The item placed in Alex's first f_35974_ entry must still be there when Alex returns.
        ServerPlayer back = StandInLauncher.join(server, "Alex");
        tick(2);
        assertTrue(back.getInventory().f_35974_.get(0).getItem() == IncarnationItems.TECHNIQUE_CHOOSER.get());
    }

    @Test
    void aVesselLoggingOutHandsItsBodyToTheSoulUntilItReturns() {
        // Alex leaves while Dev is online. Dev receives the body, is marked as possessing, is
        // switched to survival, and then breaks the block under its feet.
        ServerPlayer alex = incarnateWithVessel();
        alex.getInventory().f_35974_.set(0, new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));
        data(alex).setTechnique(CursedTechnique.IDLE_TRANSFIGURATION);
        alex.setPos(40.5D, 64.0D, 40.5D);
        StandInLauncher.leave(alex);
        tick(2);
        assertTrue(chat(dev).contains("Your vessel is absent. You seize the body."), chat(dev).toString());
        assertTrue(IncarnationDataUtil.isOfflinePossessing(dev));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        dev.gameMode.destroyBlock(dev.blockPosition().below());

        // When Alex returns, possession ends and Dev goes back to spectator. Alex keeps the item,
        // the VESSEL trait and the IDLE_TRANSFIGURATION technique set before leaving, and gets the
        // tiredness message.
        ServerPlayer back = StandInLauncher.join(server, "Alex");
        tick(2);
        assertFalse(IncarnationDataUtil.isOfflinePossessing(dev));
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());
        assertTrue(back.getInventory().f_35974_.get(0).getItem() == IncarnationItems.TECHNIQUE_CHOOSER.get());
        assertTrue(data(back).hasTrait(Trait.VESSEL));
        assertEquals(CursedTechnique.IDLE_TRANSFIGURATION, data(back).getTechnique());
        assertTrue(chat(back).contains("You feel strangely tired and exhausted, like you've been running."), chat(back).toString());
    }

    @Test
    void theVesselFeelsWhatTheSoulDidWithItsBodyWhileAway() {
        // Alex leaves first, so Dev is possessing when the two kills and Dev's own death happen.
        ServerPlayer alex = incarnateWithVessel();
        StandInLauncher.leave(alex);
        tick(2);
        // Possessing the body, Dev kills Steve and a mob, then dies.
        ServerPlayer steve = StandInLauncher.join(server, "Steve");
        steve.hurt(steve.damageSources().playerAttack(dev), 100.0F);
        // Anonymous LivingEntity used as the mob. It returns a fresh EntityType and holds nothing
        // in either hand.
        LivingEntity mob = new LivingEntity(dev.level(), UUID.randomUUID()) {
            @Override
            public EntityType<?> getType() {
                return new EntityType<>();
            }

            @Override
            public ItemStack getItemInHand(InteractionHand hand) {
                return ItemStack.EMPTY;
            }

            @Override
            public void setItemInHand(InteractionHand hand, ItemStack stack) {
            }
        };
        mob.hurt(mob.damageSources().playerAttack(dev), 100.0F);
        dev.hurt(dev.damageSources().generic(), 100.0F);
        tick(2);
        // Dev is respawned after dying from the 100 damage, before Alex rejoins.
        server.getPlayerList().respawn(dev, false);
        tick(2);

        ServerPlayer back = StandInLauncher.join(server, "Alex");
        tick(2);
        // The last four chat lines Alex receives must be exactly these, in this order.
        assertEquals(List.of("You feel strangely tired and exhausted, like you've been running.", "Specks of blood dot your fists.",
                "You feel uneasy... Flashes of screams ring through your head.", "A dull ache pulses through your body, like a memory of pain."),
                chat(back).subList(chat(back).size() - 4, chat(back).size()));
    }

    @Test
    void aSoulsChatReachesItsVesselAndEnchainStartsThePact() {
        ServerPlayer alex = incarnateWithVessel();
        // Dev's chat line, the enchain request, Alex's accept command carrying Dev's UUID and
        // Dev's typed word all go in before the two ticks.
        StandInLauncher.type(dev, "hello vessel");
        IncarnationPacketHandler.INSTANCE.sendToServer(new EnchainRequestC2SPacket());
        tick(2);
        StandInLauncher.type(alex, "/jjk_enchain_accept " + dev.getUUID());
        StandInLauncher.type(dev, "enchain");
        tick(2);

        // Dev's message reaches Alex but is not echoed into Dev's own chat. The pact is active for
        // Dev, and Alex is under control.
        assertTrue(chat(alex).contains("<Dev> hello vessel"), chat(alex).toString());
        assertFalse(chat(dev).contains("<Dev> hello vessel"), chat(dev).toString());
        assertTrue(IncarnationDataUtil.isEnchainActive(dev));
        assertTrue(IncarnationDataUtil.isBeingControlled(alex), chat(dev) + " / " + chat(alex));
    }

    @Test
    void lethalDamageToAVesselTurnsIntoATakeoverAndTheSoulsDeathKillsTheVessel() {
        ServerPlayer alex = incarnateWithVessel();
        // 100 damage to the vessel must leave it alive and controlled.
        alex.hurt(alex.damageSources().generic(), 100.0F);
        tick(2);
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));
        assertTrue(alex.isAlive());

        // The soul's death must kill the controlled vessel as well.
        dev.hurt(dev.damageSources().generic(), 100.0F);
        tick(2);
        assertFalse(alex.isAlive());

        server.getPlayerList().respawn(dev, false);
        // Vanilla respawn returns a new ServerPlayer, so the checks use vessel rather than alex.
        // After respawn, control is gone and the vessel is in survival.
        ServerPlayer vessel = server.getPlayerList().respawn(alex, false);
        tick(2);
        assertFalse(IncarnationDataUtil.isBeingControlled(vessel));
        assertEquals(GameType.SURVIVAL, vessel.gameMode.getGameModeForPlayer());
    }

    @Test
    void anActiveDuelsArenaRefusesBreakingAndPlacingAndSendsOutsidersOut() {
        incarnateWithVessel();
        // The test waits 320 ticks after the command before probing the arena.
        StandInLauncher.type(dev, "/sai_incarnation innateSeverance");
        tick(320);
        BlockPos floor = dev.blockPosition().below();
        BlockState before = dev.level().getBlockState(floor);
        BlockState above = dev.level().getBlockState(floor.above());
        ItemStack stone = new ItemStack(new BlockItem(Blocks.STONE, new Item.Properties()));

        // Both the break and the stone placement must fail. Block states are shared per state, so
        // assertSame shows that neither the floor nor the block above changed. A stone count of 1
        // shows nothing was used up.
        assertFalse(dev.gameMode.destroyBlock(floor));
        assertEquals(InteractionResult.FAIL, dev.gameMode.useItemOn(dev, dev.level(), stone, InteractionHand.MAIN_HAND,
                new BlockHitResult(null, Direction.UP, floor, false)));
        assertSame(before, dev.level().getBlockState(floor));
        assertSame(above, dev.level().getBlockState(floor.above()));
        assertEquals(1, stone.getCount());

        ServerPlayer steve = StandInLauncher.join(server, "Steve");
        // Steve is moved 2 blocks from Dev in Dev's level. One tick later he must be in the
        // overworld on the block above the shared spawn, with the sealing message.
        steve.teleportTo(dev.serverLevel(), dev.getX() + 2.0D, dev.getY(), dev.getZ(), 0.0F, 0.0F);
        tick(1);
        assertEquals(server.overworld(), steve.serverLevel());
        assertEquals(server.overworld().getSharedSpawnPos().above(), steve.blockPosition());
        assertTrue(chat(steve).contains("That mind-domain is sealed from outsiders."), chat(steve).toString());
    }

    @Test
    void commandsNamingATestFragmentOrATechniqueChooserAreRefused() {
        // Covers give, summon with and without the minecraft namespace, item replace, data modify
        // and execute run.
        for (String command : List.of("/give Dev sorcery_age_incarnation:test_fragment",
                "/summon item ~ ~ ~ {Item:{id:\"sorcery_age_incarnation:technique_chooser\",Count:1b}}",
                "/item replace entity Dev weapon.mainhand with sorcery_age_incarnation:test_fragment",
                "/data modify entity Dev Inventory append value {id:\"sorcery_age_incarnation:technique_chooser\"}",
                "/execute run give Dev sorcery_age_incarnation:technique_chooser",
                "/summon minecraft:item ~ ~ ~ {Item:{id:\"sorcery_age_incarnation:test_fragment\",Count:1b}}")) {
            StandInLauncher.type(dev, command);
        }
        tick(2);

        assertTrue(dev.getInventory().f_35974_.stream().allMatch(ItemStack::isEmpty));
        assertEquals(List.of("Test fragments cannot be given by command.", "Technique choosers cannot be summoned by command.",
                "Test fragments cannot be placed by command.", "Technique choosers cannot be written in by command.",
                "Technique choosers cannot be given by command.", "Test fragments cannot be summoned by command."), chat(dev).subList(1, 7));
    }

    @Test
    void aDomainExpandedInTheSoulDimensionIsRemovedAtOnce() {
        incarnate();
        // After the visit subcommand, adding a DomainExpansionEntity must be refused, the entity
        // must be removed by the next tick, and Dev must be told why.
        StandInLauncher.type(dev, "/sai_incarnation innateSeverance visit");
        tick(1);
        DomainExpansionEntity domain = new DomainExpansionEntity(dev);

        assertFalse(dev.level().addFreshEntity(domain));
        tick(1);
        assertTrue(domain.isRemoved());
        assertTrue(chat(dev).contains("Domains are sealed inside the innate domain."), chat(dev).toString());
    }

    @Test
    void aHeianSukunaKilledWithTheModernAdvancementGrantsTheAllTimeOne() {
        Advancement modern = server.getAdvancements().getAdvancement(new ResourceLocation("jujutsu_kaisen", "jujutsu_kaisen/the_strongest_of_modern_times"));
        Advancement allTime = server.getAdvancements().getAdvancement(new ResourceLocation("jujutsu_kaisen", "jujutsu_kaisen/the_strongest_of_all_time"));
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        // Only Dev holds the modern-times advancement. Each player then kills a HeianSukunaEntity
        // with 100 player-attack damage, and only Dev must receive the all-time advancement.
        dev.getAdvancements().award(modern, "requirement");
        for (ServerPlayer killer : List.of(dev, alex)) {
            HeianSukunaEntity sukuna = new HeianSukunaEntity(killer.level());
            killer.level().addFreshEntity(sukuna);
            sukuna.hurt(killer.damageSources().playerAttack(killer), 100.0F);
        }

        assertTrue(dev.getAdvancements().getOrStartProgress(allTime).isDone());
        assertFalse(alex.getAdvancements().getOrStartProgress(allTime).isDone());
    }
}
