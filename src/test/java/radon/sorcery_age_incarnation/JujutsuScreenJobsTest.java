package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererData;
import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;
import radon.jujutsu_kaisen.client.gui.screen.widget.AbilityWidget;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.client.gui.screen.ReleaseSoulConfirmScreen;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.IncarnationAddonTab;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeStyle;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeUiState;
import radon.sorcery_age_incarnation.client.gui.screen.tab.ZoomableJujutsuTab;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.mixin.client.JujutsuScreenAccessor;
import radon.sorcery_age_incarnation.network.packet.s2c.EnchainPromptS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

class JujutsuScreenJobsTest extends ModTestBase {
    private static final Minecraft MC = Minecraft.m_91087_();

    private static JJKTab open() {
        MC.setScreen(new JujutsuScreen());
        return selected();
    }

    private static JJKTab selected() {
        return ((JujutsuScreenAccessor) MC.f_91080_).sorceryAgeIncarnation$getSelectedTab();
    }

    private static void click(double x, double y, int button) {
        MC.mouseHandler.onMove(0L, x, y);
        MC.mouseHandler.onPress(0L, button, 1, 0);
        MC.mouseHandler.onPress(0L, button, 0, 0);
    }

    private static GuiGraphics render(double x, double y) {
        MC.mouseHandler.onMove(0L, x, y);
        GuiGraphics graphics = new GuiGraphics();
        MC.f_91080_.m_88315_(graphics, (int) x, (int) y, 0.0F);
        return graphics;
    }

    private void press(int key) {
        MC.keyboardHandler.keyPress(0L, key, 0, 1, 0);
        MC.keyboardHandler.keyPress(0L, key, 0, 0, 0);
    }

    private void pressButton(String label) {
        ((Button) MC.f_91080_.children().stream().filter(widget -> widget.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError(label + " in " + MC.f_91080_.children().stream().map(AbstractWidget::getMessage).map(Component::getString).toList())))
                .onPress();
        tick(2);
    }

    private static Object field(Class<?> owner, Object target, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static boolean filled(GuiGraphics graphics, int minX, int minY, int maxX, int maxY, int color) {
        return graphics.getFills().stream().anyMatch(fill -> fill[0] == minX && fill[1] == minY && fill[2] == maxX && fill[3] == maxY && fill[4] == color);
    }

    private void syncSorcererData() {
        PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(data(dev).serializeNBT()), dev);
        tick(1);
    }

    @Test
    void theIncarnationTabShowsForWhoMayUnlockItAndItsButtonsSendTheirRequests() {
        // The Incarnation tab's icon sits second above the 252x140 window centred on the 427x240 screen.
        open();
        click(133, 38, 0);
        assertInstanceOf(AbilityTab.class, selected());

        SorcererData cap = (SorcererData) data(dev);
        cap.setExperience(20_000.0F);
        cap.setGojoKillAdvancement(true);
        cap.setSukunaKillAdvancement(true);
        syncSorcererData();
        StandInLauncher.type(dev, "/sai_incarnation setPlayerChoiceEnabled true");
        tick(2);
        open();
        click(133, 38, 0);
        assertInstanceOf(IncarnationAddonTab.class, selected());
        pressButton("Become Cursed Object");
        assertTrue(render(0, 0).getDrawnText().contains("Confirm Incarnation"));
        click(131, 140, 0);
        pressButton("Confirm");
        assertNull(MC.f_91080_);
        assertTrue(IncarnationDataUtil.isIncarnatedSoul(dev));
        assertEquals(2, IncarnationDataUtil.getShrinePositions(dev).size());

        open();
        click(133, 38, 0);
        pressButton("Release Soul");
        assertInstanceOf(ReleaseSoulConfirmScreen.class, MC.f_91080_);

        ConfigHolder.SERVER.vesselClaimChancePercent.set(100);
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        for (int index = 1; index <= 2; index++) {
            alex.getInventory().f_35974_.set(0, IncarnatedFragmentItem.createFragment(IncarnationItems.INCARNATED_FRAGMENT.get(),
                    dev.getUUID(), "Dev", index, 2, 20_000.0F, 100.0F, IncarnationDataUtil.getIncarnationCycle(dev), null));
            alex.gameMode.useItem(alex, alex.level(), alex.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
            tick(40);
        }
        open();
        click(133, 38, 0);
        pressButton("Request Takeover");
        assertEquals(dev.getUUID(), IncarnationDataUtil.getPendingTakeoverUUID(alex));
        pressButton("Force Takeover");
        assertTrue(chat(dev).contains("Force takeover is disabled by this server."), chat(dev).toString());
        pressButton("Request Enchain Pact");
        assertTrue(alex.connection.connection.getSent().stream().anyMatch(EnchainPromptS2CPacket.class::isInstance));
        server.getGameRules().getRule(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE).set(true, server);
        pressButton("Force Takeover");
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));
        pressButton("Relinquish Control");
        assertFalse(IncarnationDataUtil.isBeingControlled(alex));

        open();
        click(133, 38, 0);
        pressButton("Start Innate Severance");
        assertTrue(chat(dev).contains("Innate Severance countdown started."), chat(dev).toString());
    }

    @Test
    void theIncarnationTabStillShowsAfterARelog() {
        SorcererData cap = (SorcererData) data(dev);
        cap.setExperience(20_000.0F);
        cap.setGojoKillAdvancement(true);
        cap.setSukunaKillAdvancement(true);
        StandInLauncher.leave(dev);
        dev = StandInLauncher.joinLocal(server, "Dev");
        tick(2);
        open();
        click(133, 38, 0);
        assertInstanceOf(IncarnationAddonTab.class, selected());
    }

    @SuppressWarnings("unchecked")
    @Test
    void withTheProgressionGuiTheSkillTreeIsLaidOutByBranchZoomsFiltersAndScales() throws Exception {
        data(dev).setSkillPoints(10);
        data(dev).setExperience(1_000_000.0F);
        syncSorcererData();
        Map<Ability, AbilityWidget> plain = (Map<Ability, AbilityWidget>) field(AbilityTab.class, open(), "abilities");
        StandInLauncher.type(dev, "/sai_incarnation setProgressionGUI true");
        tick(2);
        AbilityTab tab = (AbilityTab) open();
        Map<Ability, AbilityWidget> nodes = (Map<Ability, AbilityWidget>) field(AbilityTab.class, tab, "abilities");
        Ability simpleDomain = JJKAbilities.SIMPLE_DOMAIN.get();
        Ability rct1 = JJKAbilities.RCT1.get();
        Ability rct2 = JJKAbilities.RCT2.get();
        Ability flow = JJKAbilities.CURSED_ENERGY_FLOW.get();
        assertEquals(plain.get(simpleDomain).getX() + 6, nodes.get(simpleDomain).getX());
        assertEquals(plain.get(simpleDomain).getY() - 56, nodes.get(simpleDomain).getY());
        assertEquals(plain.get(rct1).getY() + 56, nodes.get(rct1).getY());
        assertEquals(plain.get(flow).getY(), nodes.get(flow).getY());

        // The control panel, and node frames in branch colours: rct1 may be unlocked, rct2 waits for its parent.
        GuiGraphics graphics = render(316, 118);
        assertTrue(graphics.getDrawnText().containsAll(List.of("Skill Tree Control", "Zoom 100%  |  Scroll / Drag / MMB",
                "Filter All (1-5, 0 reset)", "Hover details ON (H)")), graphics.getDrawnText().toString());
        int scrollX = (int) Math.floor((double) field(JJKTab.class, tab, "scrollX"));
        int frameX = scrollX + nodes.get(rct1).getX() + 3;
        int frameY = (int) Math.floor((double) field(JJKTab.class, tab, "scrollY")) + nodes.get(rct1).getY();
        assertTrue(filled(graphics, frameX - 2, frameY - 2, frameX + 28, frameY + 28, SkillTreeStyle.withAlpha(SkillTreeStyle.RCT_COLOR, 52)));

        // Wheel zoom inside the canvas, middle-button reset.
        ZoomableJujutsuTab zoomable = (ZoomableJujutsuTab) tab;
        MC.mouseHandler.onMove(0L, 213, 124);
        MC.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        MC.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        assertEquals(1.16F, zoomable.sorceryAgeIncarnation$getZoom(), 1.0E-4F);
        assertTrue(render(213, 124).getDrawnText().contains("Zoom 116%  |  Scroll / Drag / MMB"));
        click(213, 124, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
        assertEquals(1.0F, zoomable.sorceryAgeIncarnation$getZoom());

        // Drag the tree up 60 pixels, then hover rct2: its branch tag and requirement panel.
        render(316, 118);
        MC.mouseHandler.onPress(0L, 0, 1, 0);
        MC.mouseHandler.onMove(0L, 316, 58);
        MC.mouseHandler.onPress(0L, 0, 0, 0);
        int scrollY = (int) Math.floor((double) field(JJKTab.class, tab, "scrollY"));
        assertEquals(frameY - 60, scrollY + nodes.get(rct1).getY());
        List<String> hover = render(96 + scrollX + nodes.get(rct2).getX() + 13, 68 + scrollY + nodes.get(rct2).getY() + 13).getDrawnText();
        assertTrue(hover.containsAll(List.of("Rct2", "RCT Path", "Points 10/3", "Parent LOCK: Rct1", "Req 0/0 | Missing None")), hover.toString());
        press(GLFW.GLFW_KEY_H);
        assertFalse(SkillTreeUiState.isRequirementPanelVisible());
        hover = render(96 + scrollX + nodes.get(rct2).getX() + 13, 68 + scrollY + nodes.get(rct2).getY() + 13).getDrawnText();
        assertTrue(hover.contains("RCT Path") && hover.contains("Hover details OFF (H)") && !hover.contains("Points 10/3"), hover.toString());
        press(GLFW.GLFW_KEY_H);

        // A click on the hovered rct1 unlocks it through JJK's request.
        render(96 + scrollX + nodes.get(rct1).getX() + 13, 68 + scrollY + nodes.get(rct1).getY() + 13);
        click(96 + scrollX + nodes.get(rct1).getX() + 13, 68 + scrollY + nodes.get(rct1).getY() + 13, 0);
        tick(2);
        assertTrue(data(dev).isUnlocked(rct1));
        assertEquals(8, data(dev).getSkillPoints());
        graphics = render(316, 118);
        assertTrue(filled(graphics, frameX - 2, frameY - 62, frameX + 28, frameY - 32, SkillTreeStyle.withAlpha(SkillTreeStyle.RCT_COLOR, 72)));

        // Branch filter keys: 1 dims every node outside the domain path, 0 clears it.
        press(GLFW.GLFW_KEY_1);
        assertEquals(SkillTreeStyle.Branch.DOMAIN, SkillTreeUiState.getActiveBranchFilter());
        graphics = render(316, 118);
        assertTrue(graphics.getDrawnText().contains("Filter Domain Path (1-5, 0 reset)"));
        long outside = nodes.keySet().stream().filter(ability -> SkillTreeStyle.getBranch(ability) != SkillTreeStyle.Branch.DOMAIN).count();
        assertEquals(outside, graphics.getFills().stream().filter(fill -> fill[4] == 0xB0000000).count());
        press(GLFW.GLFW_KEY_0);
        assertNull(SkillTreeUiState.getActiveBranchFilter());

        // On a 1920x1080 screen the window is drawn about five times larger: a wheel turn over the
        // scaled canvas zooms, though it is outside the unscaled one, and a node's tooltip follows it.
        MC.f_91080_.init(MC, 1920, 1080);
        float border = AbilityTabGuiScale.getBorderScale(1920, 1080);
        assertTrue(border > 5.0F);
        MC.mouseHandler.onMove(0L, 1260, 540);
        MC.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        assertEquals(1.08F, zoomable.sorceryAgeIncarnation$getZoom(), 1.0E-4F);
        float scale = 1.08F * AbilityTabGuiScale.getInnerScale(1920, 1080) / border;
        double contentX = Math.floor((double) field(JJKTab.class, tab, "scrollX")) + nodes.get(flow).getX() + 13;
        double contentY = Math.floor((double) field(JJKTab.class, tab, "scrollY")) + nodes.get(flow).getY() + 13;
        double windowX = 843 + 117 + (contentX - 117) * scale;
        double windowY = 488 + 56.5 + (contentY - 56.5) * scale;
        hover = render(960 + (windowX - 960) * border, 540 + (windowY - 540) * border).getDrawnText();
        assertTrue(hover.contains("Cursed Energy Flow") && hover.contains("CE Control"), hover.toString());
    }
}
