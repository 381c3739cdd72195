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
    void anOutcomeChoiceWithoutAWonDuelIsRefused() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        IncarnationPacketHandler.INSTANCE.sendToServer(new InnateSeveranceOutcomeChoiceC2SPacket(true));
        tick(2);

        assertTrue(chat(dev).contains("No pending Innate Severance body choice."), chat(dev).toString());
    }
}
