package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.NetworkDirection;

import org.junit.jupiter.api.Test;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.sorcery_age_incarnation.block.MummyBlock;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.gui.screen.TechniqueSelectScreen;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.ApplyTechniqueChoiceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.CycleTrackedFragmentC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.EnchainRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ForceTakeoverC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.InnateSeveranceOutcomeChoiceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ReleaseSoulC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.RelinquishControlC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ShrineTeleportRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.SwitchVesselTechniqueC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.EnchainPromptS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverPromptS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.world.IncarnationShrineLocatorData;

class CoreJobsTest extends ModTestBase {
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
        BlockPos firstShrine = IncarnationDataUtil.getShrinePositions(dev).get(0);
        assertEquals(firstShrine, IncarnationShrineLocatorData.findNearest(dev.serverLevel(), firstShrine, 1));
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

    @Test
    void eatingATestFragmentRaisesTheCountOnBothSides() {
        dev.getInventory().add(new ItemStack(IncarnationItems.TEST_FRAGMENT.get()));
        tick(1);

        Minecraft.m_91087_().gameMode.useItem(Minecraft.m_91087_().f_91074_, InteractionHand.MAIN_HAND);
        tick(40);

        assertEquals(1, IncarnationDataUtil.getTestFragmentConsumptionCount(dev));
        assertEquals(1, ClientIncarnationState.getTestFragmentCount());
    }

    @Test
    void usingTheTechniqueChooserOpensTheSelectionScreen() {
        dev.getInventory().add(new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));
        tick(1);

        Minecraft.m_91087_().gameMode.useItem(Minecraft.m_91087_().f_91074_, InteractionHand.MAIN_HAND);

        assertTrue(Minecraft.m_91087_().f_91080_ instanceof TechniqueSelectScreen);
    }

    @Test
    void aTechniqueChoiceSetsTechniqueAndTraitsOnBothSides() {
        IncarnationPacketHandler.INSTANCE.sendToServer(new ApplyTechniqueChoiceC2SPacket(CursedTechnique.IDLE_TRANSFIGURATION, EnumSet.of(Trait.SIX_EYES)));
        tick(2);

        assertEquals(CursedTechnique.IDLE_TRANSFIGURATION, data(dev).getTechnique());
        assertEquals(Set.of(Trait.SIX_EYES), data(dev).getTraits());
        ISorcererData client = Minecraft.m_91087_().f_91074_.getCapability(SorcererDataHandler.INSTANCE).resolve().orElseThrow();
        assertEquals(CursedTechnique.IDLE_TRANSFIGURATION, client.getTechnique());
    }

    @Test
    void takeoverAndEnchainRequestsPromptTheVessel() {
        ServerPlayer alex = incarnateWithVessel();

        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        IncarnationPacketHandler.INSTANCE.sendToServer(new EnchainRequestC2SPacket());
        tick(2);

        assertEquals(dev.getUUID(), IncarnationDataUtil.getPendingTakeoverUUID(alex));
        assertTrue(alex.connection.connection.getSent().stream().anyMatch(TakeoverPromptS2CPacket.class::isInstance));
        assertTrue(alex.connection.connection.getSent().stream().anyMatch(EnchainPromptS2CPacket.class::isInstance));
    }

    @Test
    void aPromptShowsClickableAcceptAndDecline() {
        UUID requester = UUID.randomUUID();
        IncarnationPacketHandler.INSTANCE.sendTo(new TakeoverPromptS2CPacket("Alex", requester), dev.connection.connection, NetworkDirection.PLAY_TO_CLIENT);
        tick(1);

        List<Component> messages = Minecraft.m_91087_().gui.getChat().getMessages();
        assertEquals("Alex requested takeover", messages.get(messages.size() - 2).getString());
        List<String> clicks = messages.get(messages.size() - 1).getSiblings().stream()
                .map(part -> part.getStyle().getClickEvent()).filter(Objects::nonNull).map(ClickEvent::getValue).toList();
        assertEquals(List.of("/jjk_takeover_accept " + requester, "/jjk_takeover_decline " + requester), clicks);
    }

    @Test
    void forcedTakeoverFollowsTheGameRuleAndRelinquishingEndsIt() {
        ServerPlayer alex = incarnateWithVessel();
        IncarnationPacketHandler.INSTANCE.sendToServer(new ForceTakeoverC2SPacket());
        tick(2);
        assertTrue(chat(dev).contains("Force takeover is disabled by this server."), chat(dev).toString());

        server.getGameRules().getRule(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE).set(true, server);
        IncarnationPacketHandler.INSTANCE.sendToServer(new ForceTakeoverC2SPacket());
        tick(2);
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));
        assertEquals(dev.getUUID(), IncarnationDataUtil.getControllerUUID(alex));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertEquals(GameType.SPECTATOR, alex.gameMode.getGameModeForPlayer());

        IncarnationPacketHandler.INSTANCE.sendToServer(new RelinquishControlC2SPacket());
        tick(2);
        assertFalse(IncarnationDataUtil.isBeingControlled(alex));
        assertEquals(GameType.SURVIVAL, alex.gameMode.getGameModeForPlayer());
    }

    @Test
    void theSoulAcceptingItsPendingRequestTakesOverAndTheVesselTechniqueCanBeUsed() {
        ServerPlayer alex = incarnateWithVessel();
        data(alex).setTechnique(CursedTechnique.IDLE_TRANSFIGURATION);
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverResponseC2SPacket(true, alex.getUUID()));
        tick(2);
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));

        IncarnationPacketHandler.INSTANCE.sendToServer(new SwitchVesselTechniqueC2SPacket());
        tick(2);
        assertTrue(IncarnationDataUtil.isUsingVesselTechnique(dev));
        assertTrue(chat(dev).contains("Technique switched: vessel (Idle Transfiguration)."), chat(dev).toString());
    }

    @Test
    void beforeALinkTheSoulTracksAndVisitsItsFragments() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);

        IncarnationPacketHandler.INSTANCE.sendToServer(new CycleTrackedFragmentC2SPacket());
        tick(2);
        assertEquals("Tracking fragment 2.", Minecraft.m_91087_().gui.getOverlayMessage().getString());

        IncarnationPacketHandler.INSTANCE.sendToServer(new ShrineTeleportRequestC2SPacket(2));
        tick(2);
        BlockPos shrine = IncarnationDataUtil.getShrinePositions(dev).get(2);
        assertTrue(dev.distanceToSqr(shrine.getX(), dev.getY(), shrine.getZ()) < 100.0D);
        assertTrue(chat(dev).contains("Attuned to fragment 3."), chat(dev).toString());
    }

    @Test
    void releasingTheSoulClearsIncarnation() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        long cycle = IncarnationDataUtil.getIncarnationCycle(dev);

        IncarnationPacketHandler.INSTANCE.sendToServer(new ReleaseSoulC2SPacket());
        tick(2);

        assertFalse(IncarnationDataUtil.isIncarnatedSoul(dev));
        assertEquals(cycle + 1, IncarnationDataUtil.getIncarnationCycle(dev));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertEquals(server.overworld().getSharedSpawnPos(), dev.blockPosition());
        assertFalse(ClientIncarnationState.isIncarnated());
        assertTrue(chat(dev).contains("Your soul has been released. You are no longer incarnated."), chat(dev).toString());
    }

    @Test
    void anOutcomeChoiceWithoutAWonDuelIsRefused() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        IncarnationPacketHandler.INSTANCE.sendToServer(new InnateSeveranceOutcomeChoiceC2SPacket(true));
        tick(2);

        assertTrue(chat(dev).contains("No pending Innate Severance body choice."), chat(dev).toString());
    }
}
