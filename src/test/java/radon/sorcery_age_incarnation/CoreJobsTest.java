package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.sorcery_age_incarnation.block.MummyBlock;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

class CoreJobsTest {
    private MinecraftServer server;
    private ServerPlayer dev;

    @BeforeEach
    void start() throws Exception {
        server = StandInLauncher.startServer();
        dev = StandInLauncher.joinLocal(server, "Dev");
        tick(1);
    }

    @AfterEach
    void stop() {
        server.getPlayerList().getPlayers().forEach(StandInLauncher::leave);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            StandInLauncher.tick(server);
        }
    }

    private static ISorcererData data(ServerPlayer player) {
        return player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElseThrow();
    }

    /** What a player was shown in chat: the local client's chat, or what another player's connection carried. */
    private static List<String> chat(ServerPlayer player) {
        if (player.connection.connection.isMemoryConnection()) {
            return Minecraft.m_91087_().gui.getChat().getMessages().stream().map(Component::getString).toList();
        }
        return player.connection.connection.getSent().stream().filter(ClientboundSystemChatPacket.class::isInstance)
                .map(packet -> ((ClientboundSystemChatPacket) packet).content().getString()).toList();
    }

    @Test
    void incarnatingTurnsThePlayerIntoACursedObject() {
        data(dev).setExperience(500.0F);
        dev.getInventory().add(new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));
        var feet = dev.blockPosition();

        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(5));
        tick(2);

        assertTrue(dev.serverLevel().getBlockState(feet).getBlock() instanceof MummyBlock);
        assertTrue(dev.serverLevel().getEntities().stream().anyMatch(entity -> entity instanceof ItemEntity item
                && item.getItem().getItem() == IncarnationItems.TECHNIQUE_CHOOSER.get()));
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());
        assertEquals(20, IncarnationDataUtil.getShrinePositions(dev).size());
        assertTrue(IncarnationDataUtil.isIncarnatedSoul(dev));
        assertTrue(ClientIncarnationState.isIncarnated());
        assertTrue(chat(dev).stream().anyMatch(line -> line.startsWith("You have become a cursed object.")), chat(dev).toString());
    }

    @Test
    void incarnatingBelowTheExperienceRequirementIsRefused() {
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(5));
        tick(2);

        assertFalse(IncarnationDataUtil.isIncarnatedSoul(dev));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertTrue(chat(dev).stream().anyMatch(line -> line.startsWith("Incarnation requirements not met: EXP 0/100.")), chat(dev).toString());
    }

    /** Dev incarnates into two fragments; Alex, a second player, eats both and becomes Dev's vessel. */
    private ServerPlayer incarnateWithVessel() {
        ConfigHolder.SERVER.defaultIncarnationFragments.set(2);
        ConfigHolder.SERVER.vesselClaimChancePercent.set(100);
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        long cycle = IncarnationDataUtil.getIncarnationCycle(dev);
        for (int index = 1; index <= 2; index++) {
            alex.getInventory().f_35974_.set(0, IncarnatedFragmentItem.createFragment(IncarnationItems.INCARNATED_FRAGMENT.get(),
                    dev.getUUID(), "Dev", index, 2, 500.0F, 100.0F, cycle, null));
            alex.gameMode.useItem(alex, alex.level(), alex.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
            tick(40);
        }
        return alex;
    }

    @Test
    void eatingAFragmentMakesTheEaterItsOwnersVessel() {
        ServerPlayer alex = incarnateWithVessel();

        assertEquals(alex.getUUID(), IncarnationDataUtil.getVesselUUID(dev));
        assertTrue(data(alex).hasTrait(Trait.VESSEL));
        assertEquals(alex, dev.getCamera());
        assertEquals(alex.getUUID(), ClientIncarnationState.getVesselUUID());
        assertTrue(chat(dev).contains("You are now bound to Alex."), chat(dev).toString());
        assertTrue(chat(alex).contains("Consumed fragment of Dev."), chat(alex).toString());
    }

    @Test
    void aReleasedSoulsFragmentIsEmpty() {
        ServerPlayer alex = incarnateWithVessel();
        IncarnationDataUtil.tag(dev).putBoolean("soul_released", true);
        alex.getInventory().f_35974_.set(0, IncarnatedFragmentItem.createFragment(IncarnationItems.INCARNATED_FRAGMENT.get(),
                dev.getUUID(), "Dev", 3, 3, 500.0F, 100.0F, IncarnationDataUtil.getIncarnationCycle(dev), null));

        alex.gameMode.useItem(alex, alex.level(), alex.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        tick(40);

        assertTrue(chat(alex).contains("This fragment contains no soul."), chat(alex).toString());
    }
}
