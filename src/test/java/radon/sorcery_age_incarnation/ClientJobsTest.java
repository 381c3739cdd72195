/*
 * Client-side tests that drive real input. They press keys through the keyboard handler, click
 * screen buttons, and render overlays and the player model. They then check both the server player
 * dev and the client's incarnation state. Most tests first make dev an incarnated soul by granting
 * 500 experience and sending IncarnateC2SPacket(2), or they use incarnateWithVessel. ticks are
 * advanced between each action and its check, so that server replies can land.
 */
package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.gui.screen.InnateSeveranceOutcomeScreen;
import radon.sorcery_age_incarnation.client.gui.screen.ReleaseSoulConfirmScreen;
import radon.sorcery_age_incarnation.client.gui.screen.ShrineTravelScreen;
import radon.sorcery_age_incarnation.client.gui.screen.TechniqueSelectScreen;
import radon.sorcery_age_incarnation.client.gui.screen.TraitSelectScreen;
import radon.sorcery_age_incarnation.client.render.block.MummyBlockRenderer;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.ApplyTechniqueChoiceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;
import radon.sorcery_age_incarnation.registry.IncarnationBlockEntities;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

class ClientJobsTest extends ModTestBase {
    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Simulates a tap: a keyPress with GLFW action 1 (press), then one with action 0 (release),
     * then two ticks so that whatever the key sends can reach the server and come back.
     */
    private void press(int key) {
        MC.keyboardHandler.keyPress(0L, key, 0, 1, 0);
        MC.keyboardHandler.keyPress(0L, key, 0, 0, 0);
        tick(2);
    }

    /**
     * Renders the Forge GUI once, at partial tick 0, into a fresh GuiGraphics and returns the text
     * it recorded. An empty list means no overlay drew any text.
     */
    private static List<String> drawOverlays() {
        GuiGraphics graphics = new GuiGraphics();
        ((ForgeGui) MC.gui).render(graphics, 0.0F);
        return graphics.getDrawnText();
    }

    @Test
    void theKeysActAsBound() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);

        press(GLFW.GLFW_KEY_N);
        assertTrue(dev.connection.connection.getSent().stream().anyMatch(packet -> packet instanceof ClientboundSystemChatPacket chat
                && chat.overlay() && chat.content().getString().equals("Tracking fragment 2.")));

        press(GLFW.GLFW_KEY_V);
        assertTrue(MC.f_91080_ instanceof ShrineTravelScreen);
        // Fragment 4, not tracked so far: its anchor is looked up afresh, at its own shrine.
        click("Fragment 4");
        tick(2);
        assertNull(MC.f_91080_);
        // Shrine positions are indexed from zero, so index 3 belongs to fragment 4. The check
        // ignores height by reusing dev's own Y and accepts a horizontal distance under 10 blocks,
        // since 10 squared is 100.
        BlockPos shrine = IncarnationDataUtil.getShrinePositions(dev).get(3);
        assertTrue(dev.distanceToSqr(shrine.getX(), dev.getY(), shrine.getZ()) < 100.0D);
        assertTrue(chat(dev).contains("Attuned to fragment 4."), chat(dev).toString());

        press(GLFW.GLFW_KEY_B);
        assertEquals("sorcery_age_incarnation:soul", dev.level().dimension().location().toString());
    }

    @Test
    void withTwentyFragmentsCloseOnTheTravelScreenOnlyCloses() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        BlockPos feet = dev.blockPosition();
        press(GLFW.GLFW_KEY_V);
        click("Close");
        tick(2);
        assertNull(MC.f_91080_);
        assertEquals(feet, dev.blockPosition());
    }

    @Test
    void eatingAFragmentWithersNoOneOnTheClient() {
        dev.getInventory().f_35974_.set(0, IncarnatedFragmentItem.createFragment(IncarnationItems.INCARNATED_FRAGMENT.get(),
                UUID.randomUUID(), "Sukuna", 1, 2, 500.0F, 100.0F, 0L, null));
        tick(1);
        MC.gameMode.useItem(MC.f_91074_, InteractionHand.MAIN_HAND);
        tick(40);
        assertFalse(MC.f_91074_.hasEffect(MobEffects.f_19615_));
    }

    @Test
    void onlyDuringATakeoverJSwitchesTechniqueAndTheTimerShows() {
        assertTrue(drawOverlays().isEmpty());
        ServerPlayer alex = incarnateWithVessel();
        press(GLFW.GLFW_KEY_J);
        assertFalse(chat(dev).contains("You can only switch techniques while controlling your vessel."), chat(dev).toString());
        data(alex).setTechnique(CursedTechnique.IDLE_TRANSFIGURATION);
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverResponseC2SPacket(true, alex.getUUID()));
        tick(3);

        List<String> drawn = drawOverlays();
        assertEquals(1, drawn.size());
        // The regex needs exactly two digits on each side of the colon, so 05:30 passes while an
        // unpadded 5:30 or a three-digit minute count would fail.
        assertTrue(drawn.get(0).matches("Takeover: \\d\\d:\\d\\d"), drawn.toString());

        press(GLFW.GLFW_KEY_J);
        assertTrue(IncarnationDataUtil.isUsingVesselTechnique(dev));
        assertTrue(chat(dev).contains("Technique switched: vessel (Idle Transfiguration)."), chat(dev).toString());
    }

    @Test
    void releaseSoulConfirmationProceedsOrCancels() {
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        long cycle = IncarnationDataUtil.getIncarnationCycle(dev);

        MC.m_91152_(new ReleaseSoulConfirmScreen());
        GuiGraphics graphics = new GuiGraphics();
        MC.f_91080_.m_88315_(graphics, 0, 0, 0.0F);
        assertTrue(graphics.getDrawnText().contains("This action cannot be undone."));
        click("Cancel");
        assertNull(MC.f_91080_);
        assertTrue(IncarnationDataUtil.isIncarnatedSoul(dev));

        MC.m_91152_(new ReleaseSoulConfirmScreen());
        click("Proceed");
        tick(2);
        assertFalse(IncarnationDataUtil.isIncarnatedSoul(dev));
        assertEquals(cycle + 1, IncarnationDataUtil.getIncarnationCycle(dev));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertEquals(server.overworld().getSharedSpawnPos(), dev.blockPosition());
        assertFalse(ClientIncarnationState.isIncarnated());
        assertTrue(chat(dev).contains("Your soul has been released. You are no longer incarnated."), chat(dev).toString());
    }

    @Test
    void theResonancePingSettingIsSentAtLogin() {
        assertTrue(IncarnationDataUtil.isResonancePingsEnabled(dev));
        StandInLauncher.leave(dev);
        ConfigHolder.CLIENT.resonancePings.set(false);
        try {
            dev = StandInLauncher.joinLocal(server, "Dev");
            tick(2);
            assertFalse(IncarnationDataUtil.isResonancePingsEnabled(dev));
        } finally {
            ConfigHolder.CLIENT.resonancePings.set(true);
        }
    }

    @Test
    void theMummyBlocksRendererReachesTheHost() {
        assertTrue(BlockEntityRenderers.createRenderer(IncarnationBlockEntities.MUMMY_BLOCK_ENTITY.get()) instanceof MummyBlockRenderer);
    }

    @Test
    void aSoulInATakeoverShowsItsVesselsNameAndSkinAndItsMarkingsFadeIn() {
        ServerPlayer alex = incarnateWithVessel();
        alex.getGameProfile().getProperties().put("textures", new Property("textures", "alex-skin", "alex-signature"));
        PlayerRenderer renderer = MC.getEntityRenderDispatcher().getSkinMap().get("default");
        List<ResourceLocation> textures = new ArrayList<>();
        MultiBufferSource buffers = type -> {
            textures.add(type.texture());
            return null;
        };
        renderer.render(MC.f_91074_, 0.0F, 0.0F, new PoseStack(), buffers, 0);
        assertEquals(1, textures.size());
        ResourceLocation ownSkin = MC.f_91074_.getSkinTextureLocation();

        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
        IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverResponseC2SPacket(true, alex.getUUID()));
        tick(3);
        assertEquals("Alex", MC.f_91074_.getName().getString());
        assertEquals(MC.m_91403_().getPlayerInfo(alex.getUUID()).getSkinLocation(), MC.f_91074_.getSkinTextureLocation());
        assertNotEquals(ownSkin, MC.f_91074_.getSkinTextureLocation());

        tick(20);
        renderer.render(MC.f_91074_, 0.0F, 0.0F, new PoseStack(), buffers, 0);
        float early = renderer.getModel().getLastAlpha();
        tick(60);
        renderer.render(MC.f_91074_, 0.0F, 0.0F, new PoseStack(), buffers, 0);
        assertTrue(textures.contains(new ResourceLocation("jujutsu_kaisen", "textures/overlay/sukuna_markings.png")));
        // The alpha read 20 ticks in must be above zero and below the alpha read 60 ticks later,
        // so the markings fade in rather than appear at full strength.
        assertTrue(early > 0.0F && early < renderer.getModel().getLastAlpha(), early + " then " + renderer.getModel().getLastAlpha());
    }

    @Test
    void choosingATechniqueAndTraitsOnScreenSendsTheChoice() {
        // Without the chooser in hand the server keeps what Dev has.
        IncarnationPacketHandler.INSTANCE.sendToServer(new ApplyTechniqueChoiceC2SPacket(CursedTechnique.IDLE_TRANSFIGURATION, java.util.Set.of(Trait.SIX_EYES)));
        tick(2);
        assertNotEquals(CursedTechnique.IDLE_TRANSFIGURATION, data(dev).getTechnique());

        dev.getInventory().add(new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));
        tick(1);
        MC.gameMode.useItem(MC.f_91074_, InteractionHand.MAIN_HAND);
        click("Idle Transfiguration");
        assertTrue(MC.f_91080_ instanceof TraitSelectScreen);
        // An unselected trait's label starts with two spaces. Once clicked, its label starts with
        // a check mark, which the next line refers to.
        click("  Six Eyes");
        click("Back");
        assertTrue(MC.f_91080_ instanceof TechniqueSelectScreen);

        click("Idle Transfiguration");
        click("  Six Eyes");
        button("\u2714 Six Eyes");
        click("OK");
        tick(2);
        assertNull(MC.f_91080_);
        assertEquals(CursedTechnique.IDLE_TRANSFIGURATION, data(dev).getTechnique());
        assertEquals(java.util.Set.of(Trait.SIX_EYES), data(dev).getTraits());
        ISorcererData client = MC.f_91074_.getCapability(SorcererDataHandler.INSTANCE).resolve().orElseThrow();
        assertEquals(CursedTechnique.IDLE_TRANSFIGURATION, client.getTechnique());
    }

    @Test
    void aSoulThatWinsSeveranceChoosesItsBodyOnTheOutcomeScreen() {
        ServerPlayer alex = incarnateWithVessel();
        data(alex).addTrait(Trait.SIX_EYES);
        StandInLauncher.type(dev, "/sai_incarnation innateSeverance");
        tick(320);
        // Dev beats Alex down to 5 health in the arena.
        alex.hurt(alex.damageSources().playerAttack(dev), 15.0F);
        tick(5);
        assertTrue(MC.f_91080_ instanceof InnateSeveranceOutcomeScreen);
        press(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(MC.f_91080_ instanceof InnateSeveranceOutcomeScreen);

        click("Inherit the Vessel's Body");
        tick(2);
        assertNull(MC.f_91080_);
        assertFalse(IncarnationDataUtil.isIncarnatedSoul(dev));
        // Set equality makes this exact: SIX_EYES, which alex was given before the duel, plus
        // INCARNATED, and no other trait.
        assertEquals(java.util.Set.of(Trait.SIX_EYES, Trait.INCARNATED), data(dev).getTraits());
        assertTrue(chat(dev).contains("You inherited the vessel's body traits."), chat(dev).toString());
    }
}
