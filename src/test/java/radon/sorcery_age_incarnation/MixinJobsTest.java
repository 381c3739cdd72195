/*
 * Each test drives the mod the way a player would, by sending packets, typing commands, using
 * items and advancing server ticks, and then checks the host game's reaction that the mod changes.
 * Each test runs on the fresh server and the player Dev that ModTestBase sets up. The private
 * helpers at the top are the shared steps. incarnateWithVessel must run before takeOver, because
 * the takeover response names the vessel's UUID. addedEntities only counts packets sent after an
 * index the caller records beforehand.
 */
package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import radon.jujutsu_kaisen.ability.AbilityHandler;
import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.c2s.UnlockAbilityC2SPacket;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.SwitchVesselTechniqueC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;
import radon.sorcery_age_incarnation.progression.SkillTreeProgressionRules;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

/** The mod's common mixins, each seen through the host method it changes. */
class MixinJobsTest extends ModTestBase {
    /**
     * Sends the request and then the accepted response naming the vessel, in that order, and gives
     * the server two ticks to handle both. The assertion stops the calling test at once if no
     * control was taken, so later checks never run against an uncontrolled vessel.
     */
    private void takeOver(ServerPlayer vessel) {
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverResponseC2SPacket(true, vessel.getUUID()));
        tick(2);
        assertTrue(IncarnationDataUtil.isBeingControlled(vessel));
    }

    /**
     * Gives Dev 500 experience, then sends the same two-fragment incarnation packet that
     * incarnateWithVessel uses. Unlike that helper, it sets no fragment or claim-chance config and
     * brings in no second player.
     */
    private void incarnate() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
    }

    /**
     * Uses a fresh stone BlockItem on the top face of the clicked block, so a placement that is
     * allowed lands at clicked.above(). The hit result has a null location, so only the block
     * position and face reach the placement code.
     */
    private void placeAgainst(ServerPlayer player, BlockPos clicked) {
        player.gameMode.useItemOn(player, player.level(), new ItemStack(new BlockItem(Blocks.STONE, new Item.Properties())), InteractionHand.MAIN_HAND,
                new BlockHitResult(null, Direction.UP, clicked, false));
    }

    /**
     * Skips the first `from` packets recorded on the connection and keeps the ids of add-entity
     * packets among the rest. For example, with from = 40 only packets 40 onward count, so
     * entities sent before the caller took its snapshot are ignored.
     */
    private static List<Integer> addedEntities(ServerPlayer player, int from) {
        List<Object> sent = player.connection.connection.getSent();
        return sent.subList(from, sent.size()).stream().filter(ClientboundAddEntityPacket.class::isInstance)
                .map(packet -> ((ClientboundAddEntityPacket) packet).getId()).toList();
    }

    @Test
    void aSoulInATakeoverWearsItsVesselsProfileAndAnOfflinePossessorItsName() {
        ServerPlayer alex = incarnateWithVessel();
        // Gives Alex a textures property before the takeover, so the check below can show the
        // vessel's skin carried onto Dev's profile while Dev keeps its own UUID.
        alex.getGameProfile().getProperties().put("textures", new Property("textures", "alex-skin", "alex-signature"));
        takeOver(alex);

        GameProfile profile = dev.getGameProfile();
        assertEquals(dev.getUUID(), profile.getId());
        assertEquals("Alex", profile.getName());
        assertEquals("alex-skin", profile.getProperties().get("textures").iterator().next().getValue());

        // Once the vessel's player has left, Dev is offline-possessing: the profile still carries
        // Alex's name, but the property map is empty, so no skin comes with it.
        StandInLauncher.leave(alex);
        tick(2);
        assertTrue(IncarnationDataUtil.isOfflinePossessing(dev));
        profile = dev.getGameProfile();
        assertEquals(dev.getUUID(), profile.getId());
        assertEquals("Alex", profile.getName());
        assertTrue(profile.getProperties().isEmpty());
    }

    @Test
    void aSoulUsingItsVesselsTechniqueReportsTheVesselsTechnique() {
        ServerPlayer alex = incarnateWithVessel();
        Ability idle = JJKAbilities.IDLE_TRANSFIGURATION.get();
        data(alex).setTechnique(CursedTechnique.IDLE_TRANSFIGURATION);
        data(alex).unlock(idle);
        takeOver(alex);
        IncarnationPacketHandler.INSTANCE.sendToServer(new SwitchVesselTechniqueC2SPacket());
        tick(2);
        ISorcererData soul = data(dev);
        // The soul's own technique and unlock are set only after switching to the vessel's
        // technique, so the asserts show the vessel's data winning. Only IDLE_TRANSFIGURATION is
        // reported, and BODY_STEAL reads as locked.
        soul.setTechnique(CursedTechnique.BRAIN_TRANSPLANT);
        soul.unlock(JJKAbilities.BODY_STEAL.get());

        assertEquals(CursedTechnique.IDLE_TRANSFIGURATION, soul.getTechnique());
        assertTrue(soul.hasTechnique(CursedTechnique.IDLE_TRANSFIGURATION));
        assertFalse(soul.hasTechnique(CursedTechnique.BRAIN_TRANSPLANT));
        assertEquals(Set.of(CursedTechnique.IDLE_TRANSFIGURATION), soul.getTechniques());
        assertTrue(soul.isUnlocked(idle));
        assertFalse(soul.isUnlocked(JJKAbilities.BODY_STEAL.get()));
        assertEquals(Ability.Status.SUCCESS, AbilityHandler.trigger(dev, idle));
    }

    @Test
    void aTestFragmentCutsTechniqueAndDomainCostsAndFloorsMaximumOutput() {
        dev.getInventory().add(new ItemStack(IncarnationItems.TEST_FRAGMENT.get()));
        tick(1);
        // The fragment is used from the main hand and then given 40 ticks, the same wait the eat
        // helper uses for a fragment to be consumed.
        Minecraft.m_91087_().gameMode.useItem(Minecraft.m_91087_().f_91074_, InteractionHand.MAIN_HAND);
        tick(40);
        float mult = radon.jujutsu_kaisen.config.ConfigHolder.SERVER.sixEyesMult.get().floatValue();
        Ability domain = JJKAbilities.IDLE_TRANSFIGURATION_DOMAIN.get();
        Ability amber = JJKAbilities.MYTHICAL_BEAST_AMBER.get();

        // The technique's 20 cost is scaled by the Six Eyes multiplier, but Domain Amplification's
        // 10 is left unchanged.
        assertEquals(20.0F * mult, JJKAbilities.IDLE_TRANSFIGURATION.get().getRealCost(dev, 20.0F));
        assertEquals(10.0F, JJKAbilities.DOMAIN_AMPLIFICATION.get().getRealCost(dev, 10.0F));
        data(dev).setTechnique(CursedTechnique.IDLE_TRANSFIGURATION);
        data(dev).unlock(domain);
        assertEquals(Ability.Status.SUCCESS, AbilityHandler.trigger(dev, domain));
        // The domain's 60 cost is scaled by mult before it is taken from energy. With mult 0.5,
        // for example, energy ends at 100 - 30 = 70.
        assertEquals(100.0F - 60.0F * mult, data(dev).getEnergy());
        data(dev).addTrait(Trait.SIX_EYES);
        // Adding the real SIX_EYES trait does not compound the cut: the cost stays 60 * mult, not
        // 60 * mult * mult.
        assertEquals(60.0F * mult, domain.getRealCost(dev, 60.0F));

        // Maximum output starts at 1.4 after the fragment and reads 1.5 once Mythical Beast Amber
        // is active.
        assertEquals(1.4F, data(dev).getMaximumOutput());
        data(dev).unlock(amber);
        assertEquals(Ability.Status.SUCCESS, AbilityHandler.trigger(dev, amber));
        assertEquals(1.5F, data(dev).getMaximumOutput());
    }

    @Test
    void withTheProgressionGuiAnUnlockTakesTheExperienceItsRulesAsk() {
        ConfigHolder.SERVER.progressionGuiEnabled.set(true);
        Ability domain = JJKAbilities.IDLE_TRANSFIGURATION_DOMAIN.get();
        ResourceLocation domainKey = JJKAbilities.getKey(domain);
        data(dev).setTechnique(CursedTechnique.IDLE_TRANSFIGURATION);
        data(dev).setSkillPoints(10);
        float required = SkillTreeProgressionRules.getRequiredExperienceForUnlock(domain, dev);
        assertTrue(required > 0.0F);

        // One experience point below what the rules ask leaves the domain locked.
        data(dev).setExperience(required - 1.0F);
        PacketHandler.sendToServer(new UnlockAbilityC2SPacket(domainKey));
        tick(2);
        assertFalse(data(dev).isUnlocked(domain));

        // Exactly the required experience unlocks it. Skill points fall from 10 to 7, so this
        // unlock cost 3 points.
        data(dev).setExperience(required);
        PacketHandler.sendToServer(new UnlockAbilityC2SPacket(domainKey));
        tick(2);
        assertTrue(data(dev).isUnlocked(domain));
        assertEquals(7, data(dev).getSkillPoints());

        // With zero experience, creative mode still lets the unlock through.
        data(dev).setExperience(0.0F);
        dev.setGameMode(GameType.CREATIVE);
        PacketHandler.sendToServer(new UnlockAbilityC2SPacket(JJKAbilities.getKey(JJKAbilities.IDLE_TRANSFIGURATION.get())));
        tick(2);
        assertTrue(data(dev).isUnlocked(JJKAbilities.IDLE_TRANSFIGURATION.get()));
    }

    @Test
    void bodyStealsTraitCheckIteratesACopyOfTheTraitSet() {
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        alex.setPos(dev.getX() + 1.0D, dev.getY(), dev.getZ());
        ISorcererData kenjaku = data(dev);
        kenjaku.setTechnique(CursedTechnique.BRAIN_TRANSPLANT);
        kenjaku.unlock(JJKAbilities.BODY_STEAL.get());
        kenjaku.addTrait(Trait.SIX_EYES);
        kenjaku.addTrait(Trait.VESSEL);
        // Keeps a reference to the live trait set, so that after Body Steal the test can show the
        // same object was emptied in place.
        Set<Trait> traits = kenjaku.getTraits();

        // Shedding a trait from the set being iterated would fail on the live set.
        assertEquals(Ability.Status.SUCCESS, AbilityHandler.trigger(dev, JJKAbilities.BODY_STEAL.get()));
        assertSame(traits, kenjaku.getTraits());
        assertEquals(Set.of(), traits);
    }

    @Test
    void aFragmentCannotBePlacedIntoAnEnderChestSlot() {
        BlockPos ender = dev.blockPosition().offset(1, 0, 0);
        server.overworld().setBlock(ender, Blocks.ENDER_CHEST.defaultBlockState(), 3);
        // Using an empty hand on the ender chest opens it. The slot lists read below depend on
        // that.
        dev.gameMode.useItemOn(dev, dev.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(null, Direction.UP, ender, false));
        Slot enderSlot = dev.f_36096_.f_38839_.get(0);
        // The index skips the ender chest's slots and then 9 more. With the usual 27 chest slots
        // that is index 36.
        Slot inventorySlot = dev.f_36096_.f_38839_.get(dev.getEnderChestInventory().getContainerSize() + 9);
        ItemStack fragment = new ItemStack(IncarnationItems.INCARNATED_FRAGMENT.get());

        assertFalse(enderSlot.mayPlace(fragment));
        // safeInsert hands back the very same refused stack and the chest's first slot stays
        // empty. The test fragment and the plain inventory slot are both still accepted, so only
        // the incarnated fragment is kept out of the ender chest.
        assertSame(fragment, enderSlot.safeInsert(fragment));
        assertTrue(dev.getEnderChestInventory().getItem(0).isEmpty());
        assertTrue(enderSlot.mayPlace(new ItemStack(IncarnationItems.TEST_FRAGMENT.get())));
        assertTrue(inventorySlot.mayPlace(fragment));
    }

    @Test
    void locatingTheShrineFindsTheNearestRecordedShrine() {
        String locate = "/locate structure sorcery_age_incarnation:incarnation_shrine";
        StandInLauncher.type(dev, locate);
        tick(1);
        // Before any incarnation no shrine is recorded, so the locate command finds nothing.
        assertEquals("Could not find a structure of type \"sorcery_age_incarnation:incarnation_shrine\" nearby", chat(dev).get(chat(dev).size() - 1));

        incarnate();
        BlockPos shrine = IncarnationDataUtil.getShrinePositions(dev).get(1);
        // Standing 20 blocks east and 20 south of the second recorded shrine gives sqrt(800) ≈
        // 28.28, which the message shows as 28 blocks. The Y column shows "~".
        dev.setPos(shrine.getX() + 20, shrine.getY(), shrine.getZ() - 20);
        StandInLauncher.type(dev, locate);
        tick(1);
        assertEquals("The nearest sorcery_age_incarnation:incarnation_shrine is at [" + shrine.getX() + ", ~, " + shrine.getZ() + "] (28 blocks away)",
                chat(dev).get(chat(dev).size() - 1));

        ServerLevel level = server.overworld();
        Holder<Structure> other = new Holder<>(new Structure(new ResourceLocation("jigsaw")), Set.of());
        // A jigsaw structure holder finds nothing even within 100 of the shrine, so the shrine
        // lookup answers only the shrine structure.
        assertNull(level.getChunkSource().getGenerator().findNearestMapStructure(level, HolderSet.direct(other), shrine, 100, false));
    }

    @Test
    void anActiveArenaKeepsItsBlocksAndIsUnseenFromOutside() {
        ServerPlayer alex = incarnateWithVessel();
        // The count is taken before the duel starts, so the later check sees only entities sent to
        // Alex during the duel.
        int alexBeforeDuel = alex.connection.connection.getSent().size();
        StandInLauncher.type(dev, "/sai_incarnation innateSeverance");
        tick(320);
        assertEquals(1, InnateDomainDuelManager.getActiveDuelCount());
        ServerLevel soul = dev.serverLevel();
        assertTrue(InnateDomainDuelManager.isSoulDimension(soul));

        BlockPos floor = dev.blockPosition().below();
        BlockState before = soul.getBlockState(floor);
        // A protected arena floor refuses setBlock and keeps its old state object.
        assertFalse(soul.setBlock(floor, Blocks.STONE.defaultBlockState(), 3));
        assertSame(before, soul.getBlockState(floor));
        BlockPos outside = floor;
        // Walks east until the first unprotected block, then goes 2 further so the test placement
        // is clearly outside the arena's edge.
        while (InnateDomainDuelManager.isProtectedArenaBlock(soul, outside)) {
            outside = outside.offset(1, 0, 0);
        }
        outside = outside.offset(2, 0, 0);
        assertTrue(soul.setBlock(outside, Blocks.STONE.defaultBlockState(), 3));

        assertTrue(addedEntities(alex, alexBeforeDuel).contains(dev.getId()));
        ServerPlayer steve = StandInLauncher.join(server, "Steve");
        // Steve is put just outside the arena, within 160 blocks of Dev. No add-entity packets
        // cross between the duelists and Steve in either direction.
        steve.teleportTo(soul, outside.getX() + 0.5D, outside.getY() + 1.0D, outside.getZ() + 0.5D, 0.0F, 0.0F);
        int steveFrom = steve.connection.connection.getSent().size();
        int alexFrom = alex.connection.connection.getSent().size();
        tick(5);
        assertTrue(steve.distanceToSqr(dev) < 160.0D * 160.0D);
        assertFalse(addedEntities(steve, steveFrom).contains(dev.getId()));
        assertFalse(addedEntities(steve, steveFrom).contains(alex.getId()));
        assertFalse(addedEntities(alex, alexFrom).contains(steve.getId()));

        // Force-ending the duel as a draw leaves no active duels, so the duel state is cleared at
        // the end of the test.
        StandInLauncher.type(dev, "/sai_incarnation innateSeverance forceEnd Dev draw");
        tick(2);
        assertEquals(0, InnateDomainDuelManager.getActiveDuelCount());
    }

    @Test
    void inTheSoulDimensionDomainsFailAndJjksPlacementRuleIsSkipped() {
        Ability domain = JJKAbilities.IDLE_TRANSFIGURATION_DOMAIN.get();
        data(dev).setTechnique(CursedTechnique.IDLE_TRANSFIGURATION);
        data(dev).unlock(domain);
        data(dev).unlock(JJKAbilities.DOMAIN_AMPLIFICATION.get());
        BlockPos barrier = dev.blockPosition().offset(3, 0, 0);
        BlockState domainBlock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsu_kaisen", "domain")).defaultBlockState();
        server.overworld().setBlock(barrier, domainBlock, 3);
        // In the overworld, JJK's rule stops stone being placed on its domain block, so the space
        // above stays air.
        placeAgainst(dev, barrier);
        assertTrue(server.overworld().getBlockState(barrier.above()).isAir());

        incarnate();
        StandInLauncher.type(dev, "/sai_incarnation innateSeverance visit");
        tick(1);
        ServerLevel soul = dev.serverLevel();
        assertTrue(InnateDomainDuelManager.isSoulDimension(soul));

        // Inside the soul dimension a domain fails with a red chat notice, while Domain
        // Amplification still succeeds.
        assertEquals(Ability.Status.FAILURE, AbilityHandler.trigger(dev, domain));
        tick(1);
        Component sealed = Minecraft.m_91087_().gui.getChat().getMessages().get(Minecraft.m_91087_().gui.getChat().getMessages().size() - 1);
        assertEquals("Domains are sealed inside the innate domain.", sealed.getString());
        assertEquals(ChatFormatting.RED, sealed.getStyle().getColor());
        assertEquals(Ability.Status.SUCCESS, AbilityHandler.trigger(dev, JJKAbilities.DOMAIN_AMPLIFICATION.get()));

        dev.setGameMode(GameType.CREATIVE);
        BlockPos soulBarrier = dev.blockPosition().offset(3, 0, 0);
        soul.setBlock(soulBarrier, domainBlock, 3);
        // Here, in creative, the same placement on a domain block puts stone above it, so JJK's
        // placement rule is not applied in this dimension.
        placeAgainst(dev, soulBarrier);
        assertSame(Blocks.STONE, soul.getBlockState(soulBarrier.above()).getBlock());
    }
}
