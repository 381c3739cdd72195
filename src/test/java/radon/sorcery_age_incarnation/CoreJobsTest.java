/*
 * Core incarnation flow on a test server with dev as the client player. Covered are refusal below
 * the experience requirement, binding a vessel by eating a fragment, failed claims and their
 * cooldown, and fragments tied to an old incarnation cycle. Also covered are test-fragment count
 * sync, the technique chooser screen, the clickable takeover prompt, a takeover's time limit, and
 * an outcome choice sent with no won duel. ConfigHolder changes such as the claim chance are set
 * inside the test that needs them.
 */
package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.network.NetworkDirection;

import org.junit.jupiter.api.Test;

import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.gui.screen.TechniqueSelectScreen;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.InnateSeveranceOutcomeChoiceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ReleaseSoulC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverPromptS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

class CoreJobsTest extends ModTestBase {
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
    void aFailedVesselClaimKeepsTheFragmentAndStartsACooldown() {
        ConfigHolder.SERVER.vesselClaimChancePercent.set(1);
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        ServerPlayer eater = StandInLauncher.join(server, "Alex");
        eat(eater, 1, IncarnationDataUtil.getIncarnationCycle(dev));
        if (data(eater).hasTrait(Trait.VESSEL)) {
            // The one roll in a hundred that claims: with Alex gone, Steve rolls again.
            StandInLauncher.leave(eater);
            eater = StandInLauncher.join(server, "Steve");
            eat(eater, 1, IncarnationDataUtil.getIncarnationCycle(dev));
        }

        assertFalse(data(eater).hasTrait(Trait.VESSEL));
        assertTrue(chat(eater).contains("You failed to become a vessel. Cooldown: 60s."), chat(eater).toString());
        assertTrue(eater.getItemInHand(InteractionHand.MAIN_HAND).getItem() instanceof IncarnatedFragmentItem);
        eater.gameMode.useItem(eater, eater.level(), eater.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        assertTrue(chat(eater).get(chat(eater).size() - 1).startsWith("Vessel claim is on cooldown for "), chat(eater).toString());
    }

    @Test
    void aReleasedSoulIncarnatedAgainIsBoundOnlyByItsNewFragments() {
        ConfigHolder.SERVER.vesselClaimChancePercent.set(100);
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        long oldCycle = IncarnationDataUtil.getIncarnationCycle(dev);
        IncarnationPacketHandler.INSTANCE.sendToServer(new ReleaseSoulC2SPacket());
        tick(2);
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        ServerPlayer alex = StandInLauncher.join(server, "Alex");

        for (long cycle : new long[] {oldCycle, IncarnationDataUtil.getIncarnationCycle(dev)}) {
            eat(alex, 1, cycle);
            // The old cycle's fragment must leave dev without a vessel; only the new cycle's
            // fragment binds alex. Exactly one "contains no soul" message follows, from the old
            // fragment.
            assertEquals(cycle == oldCycle ? null : alex.getUUID(), IncarnationDataUtil.getVesselUUID(dev));
        }
        assertEquals(1, chat(alex).stream().filter("This fragment contains no soul."::equals).count(), chat(alex).toString());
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
    void aTakeoverEndsWhenItsTimeRunsOut() {
        ServerPlayer alex = incarnateWithVessel();
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        tick(2);
        StandInLauncher.type(alex, "/jjk_takeover_accept " + dev.getUUID());
        tick(1);
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));

        // Alex ate both of Dev's two fragments: Dev may hold the body for 330 seconds.
        tick(330 * 20 - 10);
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));
        tick(20);
        assertFalse(IncarnationDataUtil.isBeingControlled(alex));
        assertEquals(GameType.SURVIVAL, alex.gameMode.getGameModeForPlayer());
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());
        assertEquals(alex, dev.getCamera());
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
