/*
 * Drives the JujutsuScreen on the client and checks the Incarnation tab and the skill tree's
 * progression GUI. Helpers feed input through Minecraft's mouse and keyboard handlers. They render
 * the screen into a GuiGraphics that records drawn text and fills, and read private tab fields by
 * reflection. A button press is a click followed by two ticks so the packets it sends reach the
 * server, whose state is then read through IncarnationDataUtil. Screen points are worked out for a
 * 427x240 screen, with the canvas origin at (96, 68) and shifted by the tab's floored scroll.
 */
package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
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
import radon.sorcery_age_incarnation.block.MummyBlock;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.gui.screen.ReleaseSoulConfirmScreen;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.IncarnationAddonTab;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeStyle;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeUiState;
import radon.sorcery_age_incarnation.client.gui.screen.tab.ZoomableJujutsuTab;
import radon.sorcery_age_incarnation.mixin.client.JujutsuScreenAccessor;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.ForceTakeoverC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.EnchainPromptS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverPromptS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

class JujutsuScreenJobsTest extends ModTestBase {
    private static final Minecraft MC = Minecraft.m_91087_();

    private static JJKTab open() {
        // Opens a fresh JujutsuScreen and returns whichever tab it selects first.
        MC.setScreen(new JujutsuScreen());
        return selected();
    }

    private static JJKTab selected() {
        // Reads the tab through the JujutsuScreenAccessor view of MC.f_91080_, so a JujutsuScreen
        // must be the object held there.
        return ((JujutsuScreenAccessor) MC.f_91080_).sorceryAgeIncarnation$getSelectedTab();
    }

    private static GuiGraphics render(double x, double y) {
        // Moving the mouse first makes hover state match the point passed to m_88315_. The
        // returned graphics holds only what that one draw recorded.
        MC.mouseHandler.onMove(0L, x, y);
        GuiGraphics graphics = new GuiGraphics();
        MC.f_91080_.m_88315_(graphics, (int) x, (int) y, 0.0F);
        return graphics;
    }

    private void press(int key) {
        // Sends GLFW action 1 (press) and then action 0 (release) for the key, with no modifiers.
        MC.keyboardHandler.keyPress(0L, key, 0, 1, 0);
        MC.keyboardHandler.keyPress(0L, key, 0, 0, 0);
    }

    private void pressButton(String label) {
        click(label);
        // The two ticks let the packet sent by the button be handled before the test reads server
        // state.
        tick(2);
    }

    private static Object field(Class<?> owner, Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField only finds fields declared on owner itself, which is why the scroll
        // fields are read through JJKTab.class even for an AbilityTab.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static boolean filled(GuiGraphics graphics, int minX, int minY, int maxX, int maxY, int color) {
        // Entries are compared as minX, minY, maxX, maxY and colour, all exactly, so a frame one
        // pixel or one alpha step off does not match.
        return graphics.getFills().stream().anyMatch(fill -> fill[0] == minX && fill[1] == minY && fill[2] == maxX && fill[3] == maxY && fill[4] == color);
    }

    private void syncSorcererData() {
        // Sends Dev's serialized sorcerer data to the client and ticks once so the client copy
        // matches the server before a tab is opened.
        PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(data(dev).serializeNBT()), dev);
        tick(1);
    }

    /** Dev as one who may unlock the Incarnation tab: enough experience, Gojo and Sukuna killed. */
    private void mayUnlockIncarnation() {
        SorcererData cap = (SorcererData) data(dev);
        cap.setExperience(20_000.0F);
        cap.setGojoKillAdvancement(true);
        cap.setSukunaKillAdvancement(true);
        syncSorcererData();
    }

    /** The Incarnation tab's icon sits second above the 252x140 window centred on the 427x240 screen. */
    private static JJKTab openSecondTab() {
        open();
        // With integer division, (427 - 252) / 2 = 87 and (240 - 140) / 2 = 50, so (133, 38) is 46
        // pixels into the window and 12 pixels above its top edge.
        click(133, 38, 0);
        return selected();
    }

    /** Dev incarnated with Alex as vessel, and the Incarnation tab open. */
    private ServerPlayer vesselWithTabOpen() {
        // The vessel is set up first, then the unlock data is synced, and only then is the tab
        // opened, so the opened tab reflects both.
        ServerPlayer alex = incarnateWithVessel();
        mayUnlockIncarnation();
        openSecondTab();
        return alex;
    }

    @Test
    void theIncarnationTabShowsForWhoMayUnlockIt() {
        // Before the unlock conditions are met the second tab is the ability tab. After they are
        // met it is the Incarnation tab.
        assertInstanceOf(AbilityTab.class, openSecondTab());
        mayUnlockIncarnation();
        assertInstanceOf(IncarnationAddonTab.class, openSecondTab());
    }

    @Test
    void becomingACursedObjectOnTheTabIncarnatesWithTheChosenFragments() {
        mayUnlockIncarnation();
        // Player choice is switched on and a technique chooser goes into Dev's inventory. After
        // confirming, that chooser must lie in the world as an item entity.
        StandInLauncher.type(dev, "/sai_incarnation setPlayerChoiceEnabled true");
        tick(2);
        dev.getInventory().add(new ItemStack(IncarnationItems.TECHNIQUE_CHOOSER.get()));
        // Records Dev's block before incarnating, where a MummyBlock must stand afterwards.
        BlockPos feet = dev.blockPosition();
        openSecondTab();
        pressButton("Become Cursed Object");
        assertTrue(render(0, 0).getDrawnText().contains("Confirm Incarnation"));
        click(131, 140, 0);
        pressButton("Confirm");

        // Confirming closes the screen and makes Dev a soul with two shrines, in spectator. The
        // client state and Dev's chat must agree.
        assertNull(MC.f_91080_);
        assertTrue(IncarnationDataUtil.isIncarnatedSoul(dev));
        assertEquals(2, IncarnationDataUtil.getShrinePositions(dev).size());
        assertInstanceOf(MummyBlock.class, dev.serverLevel().getBlockState(feet).getBlock());
        assertTrue(dev.serverLevel().getEntities().stream().anyMatch(entity -> entity instanceof ItemEntity item
                && item.getItem().getItem() == IncarnationItems.TECHNIQUE_CHOOSER.get()));
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());
        assertTrue(ClientIncarnationState.isIncarnated());
        assertTrue(chat(dev).stream().anyMatch(line -> line.startsWith("You have become a cursed object.")), chat(dev).toString());
    }

    @Test
    void theReleaseSoulButtonAsksForConfirmation() {
        mayUnlockIncarnation();
        // Dev is incarnated directly by packet before the tab opens, so the tab offers Release
        // Soul.
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        openSecondTab();
        pressButton("Release Soul");
        assertInstanceOf(ReleaseSoulConfirmScreen.class, MC.f_91080_);
    }

    @Test
    void theRequestTakeoverButtonPromptsTheVessel() {
        ServerPlayer alex = vesselWithTabOpen();
        pressButton("Request Takeover");
        // The request stores Dev as Alex's pending takeover and sends Alex a
        // TakeoverPromptS2CPacket.
        assertEquals(dev.getUUID(), IncarnationDataUtil.getPendingTakeoverUUID(alex));
        assertTrue(alex.connection.connection.getSent().stream().anyMatch(TakeoverPromptS2CPacket.class::isInstance));
    }

    @Test
    void theForceTakeoverButtonFollowsTheGameRuleAndRelinquishingEndsIt() {
        ServerPlayer alex = vesselWithTabOpen();
        // The button's f_93623_ is false while the game rule is off, and sending the packet anyway
        // still draws a refusal from the server.
        assertFalse(button("Force Takeover").f_93623_);
        IncarnationPacketHandler.INSTANCE.sendToServer(new ForceTakeoverC2SPacket());
        tick(2);
        assertTrue(chat(dev).contains("Force takeover is disabled by this server."), chat(dev).toString());
        // Once the rule is on and 20 ticks have passed, the tab is reopened before pressing. A
        // forced takeover leaves Dev in survival and Alex in spectator.
        server.getGameRules().getRule(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE).set(true, server);
        tick(20);
        openSecondTab();
        pressButton("Force Takeover");
        assertTrue(IncarnationDataUtil.isBeingControlled(alex));
        assertEquals(dev.getUUID(), IncarnationDataUtil.getControllerUUID(alex));
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertEquals(GameType.SPECTATOR, alex.gameMode.getGameModeForPlayer());

        // Relinquishing clears control and returns Alex to survival.
        pressButton("Relinquish Control");
        assertFalse(IncarnationDataUtil.isBeingControlled(alex));
        assertEquals(GameType.SURVIVAL, alex.gameMode.getGameModeForPlayer());
    }

    @Test
    void theEnchainButtonPromptsTheVessel() {
        ServerPlayer alex = vesselWithTabOpen();
        pressButton("Request Enchain Pact");
        // As with takeover, Dev becomes Alex's pending enchain and Alex is sent an
        // EnchainPromptS2CPacket.
        assertEquals(dev.getUUID(), IncarnationDataUtil.getPendingEnchainUUID(alex));
        assertTrue(alex.connection.connection.getSent().stream().anyMatch(EnchainPromptS2CPacket.class::isInstance));
    }

    @Test
    void theSeveranceButtonStartsTheCountdown() {
        vesselWithTabOpen();
        pressButton("Start Innate Severance");
        assertTrue(chat(dev).contains("Innate Severance countdown started."), chat(dev).toString());
    }

    @Test
    void theIncarnationTabStillShowsAfterARelog() {
        // The unlock data is set on the server without syncSorcererData, so only the relog can
        // carry it to the client before the tab is opened.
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

    /** The skill tree with the progression GUI on, for Dev with ten skill points and ample experience, drawn once. */
    private AbilityTab progressionTree() {
        data(dev).setSkillPoints(10);
        data(dev).setExperience(1_000_000.0F);
        syncSorcererData();
        StandInLauncher.type(dev, "/sai_incarnation setProgressionGUI true");
        tick(2);
        AbilityTab tab = (AbilityTab) open();
        render(316, 118);
        return tab;
    }

    @SuppressWarnings("unchecked")
    private static Map<Ability, AbilityWidget> nodes(AbilityTab tab) throws ReflectiveOperationException {
        // AbilityTab's private abilities map, keyed by ability, gives each node's widget and its
        // canvas position.
        return (Map<Ability, AbilityWidget>) field(AbilityTab.class, tab, "abilities");
    }

    private static int scroll(JJKTab tab, String axis) throws ReflectiveOperationException {
        // Scroll values are doubles. Math.floor rounds toward negative infinity, so -12.4 gives
        // -13 where a plain cast would give -12.
        return (int) Math.floor((double) field(JJKTab.class, tab, axis));
    }

    /** From where the tree was drawn, drags it up 60 pixels: the RCT nodes come into view from below the window. */
    private static void dragTreeUp() {
        // Presses where render(316, 118) left the mouse, moves to y 58 and releases: a drag of 60
        // pixels upward.
        MC.mouseHandler.onPress(0L, 0, 1, 0);
        MC.mouseHandler.onMove(0L, 316, 58);
        MC.mouseHandler.onPress(0L, 0, 0, 0);
    }

    /** Where a node's centre is on the 427x240 screen: the tree's canvas starts at (96, 68). */
    private static int[] centre(AbilityTab tab, Ability ability) throws ReflectiveOperationException {
        AbilityWidget node = nodes(tab).get(ability);
        // For example, scrollX -10 and node x 50 give 96 - 10 + 50 + 13 = 149.
        return new int[] { 96 + scroll(tab, "scrollX") + node.getX() + 13, 68 + scroll(tab, "scrollY") + node.getY() + 13 };
    }

    @Test
    void withTheProgressionGuiTheSkillTreeIsLaidOutByBranch() throws Exception {
        Map<Ability, AbilityWidget> plain = nodes((AbilityTab) open());
        Map<Ability, AbilityWidget> nodes = nodes(progressionTree());
        Ability simpleDomain = JJKAbilities.SIMPLE_DOMAIN.get();
        Ability flow = JJKAbilities.CURSED_ENERGY_FLOW.get();
        // With the progression GUI, Simple Domain moves 6 right and 56 up, RCT1 moves 56 down, and
        // Cursed Energy Flow keeps its Y.
        assertEquals(plain.get(simpleDomain).getX() + 6, nodes.get(simpleDomain).getX());
        assertEquals(plain.get(simpleDomain).getY() - 56, nodes.get(simpleDomain).getY());
        assertEquals(plain.get(JJKAbilities.RCT1.get()).getY() + 56, nodes.get(JJKAbilities.RCT1.get()).getY());
        assertEquals(plain.get(flow).getY(), nodes.get(flow).getY());
    }

    @Test
    void theControlPanelShowsAndNodesAreFramedInTheirBranchColour() throws Exception {
        AbilityTab tab = progressionTree();
        GuiGraphics graphics = render(316, 118);
        // Zoom 100%, Filter All and hover details ON are the panel's values before any input.
        assertTrue(graphics.getDrawnText().containsAll(List.of("Skill Tree Control", "Zoom 100%  |  Scroll / Drag / MMB",
                "Filter All (1-5, 0 reset)", "Hover details ON (H)")), graphics.getDrawnText().toString());
        // The expected frame leaves out the (96, 68) origin that centre adds. It spans 30 pixels
        // from frameX - 2 to frameX + 28, in RCT colour at alpha 52 while RCT1 is locked.
        int frameX = scroll(tab, "scrollX") + nodes(tab).get(JJKAbilities.RCT1.get()).getX() + 3;
        int frameY = scroll(tab, "scrollY") + nodes(tab).get(JJKAbilities.RCT1.get()).getY();
        assertTrue(filled(graphics, frameX - 2, frameY - 2, frameX + 28, frameY + 28, SkillTreeStyle.withAlpha(SkillTreeStyle.RCT_COLOR, 52)));
    }

    @Test
    void theWheelZoomsTheCanvasAndTheMiddleButtonResetsIt() {
        ZoomableJujutsuTab zoomable = (ZoomableJujutsuTab) progressionTree();
        // Two notches give 1.16, and one notch in the large-screen test gives 1.08, so each notch
        // adds 0.08. A middle click sets the zoom back to exactly 1.0.
        MC.mouseHandler.onMove(0L, 213, 124);
        MC.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        MC.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        assertEquals(1.16F, zoomable.sorceryAgeIncarnation$getZoom(), 1.0E-4F);
        assertTrue(render(213, 124).getDrawnText().contains("Zoom 116%  |  Scroll / Drag / MMB"));
        click(213, 124, GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
        assertEquals(1.0F, zoomable.sorceryAgeIncarnation$getZoom());
    }

    @Test
    void zoomedInDraggingFarDownBringsTheTreesTopNodeWhollyIntoView() throws Exception {
        AbilityTab tab = progressionTree();
        MC.mouseHandler.onMove(0L, 213, 124);
        // Ten notches at 0.08 each would reach 1.80, yet the positions below use 1.75. The drag to
        // y 1124 pulls the tree down by the mouse's full travel.
        for (int notch = 0; notch < 10; notch++) {
            MC.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        }
        MC.mouseHandler.onPress(0L, 0, 1, 0);
        MC.mouseHandler.onMove(0L, 213, 1124);
        MC.mouseHandler.onPress(0L, 0, 0, 0);
        // The topmost node, pointed at just below its top edge; the tree is drawn 1.75 times around the canvas's pivot (213, 124.5).
        Map.Entry<Ability, AbilityWidget> top = nodes(tab).entrySet().stream().min(Comparator.comparingInt(node -> node.getValue().getY())).orElseThrow();
        // 117 and 56.5 are the pivot (213, 124.5) minus the canvas origin (96, 68). A canvas
        // offset from the pivot is multiplied by 1.75 to get the screen point. +13 is the node's
        // horizontal centre and +2 is just below its top.
        double x = 213 + (scroll(tab, "scrollX") + top.getValue().getX() + 13 - 117) * 1.75;
        double y = 124.5 + (scroll(tab, "scrollY") + top.getValue().getY() + 2 - 56.5) * 1.75;
        List<String> hover = render(x, y).getDrawnText();
        assertTrue(hover.contains(top.getKey().getName().getString()), x + ", " + y + ": " + hover);
    }

    @Test
    void draggingMovesTheTree() throws Exception {
        AbilityTab tab = progressionTree();
        int scrollY = scroll(tab, "scrollY");
        dragTreeUp();
        // At zoom 1, a 60-pixel upward drag lowers scrollY by exactly 60.
        assertEquals(scrollY - 60, scroll(tab, "scrollY"));
    }

    @Test
    void aHoveredNodeShowsItsBranchAndRequirementsUntilHHidesThem() throws Exception {
        AbilityTab tab = progressionTree();
        dragTreeUp();
        int[] rct2 = centre(tab, JJKAbilities.RCT2.get());
        List<String> hover = render(rct2[0], rct2[1]).getDrawnText();
        // The hover card must list RCT2's name, its branch, the points line, the locked parent and
        // the requirement line.
        assertTrue(hover.containsAll(List.of("Rct2", "RCT Path", "Points 10/3", "Parent LOCK: Rct1", "Req 0/0 | Missing None")), hover.toString());
        press(GLFW.GLFW_KEY_H);
        assertFalse(SkillTreeUiState.isRequirementPanelVisible());
        hover = render(rct2[0], rct2[1]).getDrawnText();
        // After H, the branch still shows and the panel reads OFF, but the points line is gone.
        assertTrue(hover.contains("RCT Path") && hover.contains("Hover details OFF (H)") && !hover.contains("Points 10/3"), hover.toString());
        // The toggle is read through static SkillTreeUiState methods, so pressing H again restores
        // it for later tests.
        press(GLFW.GLFW_KEY_H);
    }

    @Test
    void clickingAHoveredNodeUnlocksItThroughJjksRequest() throws Exception {
        AbilityTab tab = progressionTree();
        Ability rct1 = JJKAbilities.RCT1.get();
        dragTreeUp();
        int[] centre = centre(tab, rct1);
        // Rendering at the node first sets hover before the click. The unlock then takes Dev from
        // 10 skill points to 8.
        render(centre[0], centre[1]);
        click(centre[0], centre[1], 0);
        tick(2);
        assertTrue(data(dev).isUnlocked(rct1));
        assertEquals(8, data(dev).getSkillPoints());
        int frameX = centre[0] - 96 - 13 + 3;
        int frameY = centre[1] - 68 - 13;
        assertTrue(filled(render(316, 118), frameX - 2, frameY - 2, frameX + 28, frameY + 28, SkillTreeStyle.withAlpha(SkillTreeStyle.RCT_COLOR, 72)));
    }

    @Test
    void numberKeysFilterTheTreeByBranch() throws Exception {
        Map<Ability, AbilityWidget> nodes = nodes(progressionTree());
        press(GLFW.GLFW_KEY_1);
        assertEquals(SkillTreeStyle.Branch.DOMAIN, SkillTreeUiState.getActiveBranchFilter());
        GuiGraphics graphics = render(316, 118);
        assertTrue(graphics.getDrawnText().contains("Filter Domain Path (1-5, 0 reset)"));
        long outside = nodes.keySet().stream().filter(ability -> SkillTreeStyle.getBranch(ability) != SkillTreeStyle.Branch.DOMAIN).count();
        // Each node outside the Domain branch gets one fill of 0xB0000000, so the count of that
        // colour must equal the count of such nodes.
        assertEquals(outside, graphics.getFills().stream().filter(fill -> fill[4] == 0xB0000000).count());
        // Key 0 clears the filter back to null.
        press(GLFW.GLFW_KEY_0);
        assertNull(SkillTreeUiState.getActiveBranchFilter());
    }

    @Test
    void onALargeScreenTheScaledCanvasZoomsAndShowsTooltips() throws Exception {
        // On a 1920x1080 screen the window is drawn about five times larger: a wheel turn over the
        // scaled canvas zooms, though it is outside the unscaled one, and a node's tooltip follows it.
        AbilityTab tab = progressionTree();
        MC.f_91080_.init(MC, 1920, 1080);
        // Re-initialising at 1920x1080 makes the window's border scale larger than 5.
        float border = AbilityTabGuiScale.getBorderScale(1920, 1080);
        assertTrue(border > 5.0F);
        MC.mouseHandler.onMove(0L, 1260, 540);
        MC.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        assertEquals(1.08F, ((ZoomableJujutsuTab) tab).sorceryAgeIncarnation$getZoom(), 1.0E-4F);
        // Combines the 1.08 zoom with the inner scale relative to the border scale. This maps a
        // canvas offset from the pivot (117, 56.5) into unscaled window units.
        float scale = 1.08F * AbilityTabGuiScale.getInnerScale(1920, 1080) / border;
        AbilityWidget flow = nodes(tab).get(JJKAbilities.CURSED_ENERGY_FLOW.get());
        double contentX = Math.floor((double) field(JJKTab.class, tab, "scrollX")) + flow.getX() + 13;
        double contentY = Math.floor((double) field(JJKTab.class, tab, "scrollY")) + flow.getY() + 13;
        double windowX = 843 + 117 + (contentX - 117) * scale;
        double windowY = 488 + 56.5 + (contentY - 56.5) * scale;
        // The window point is then scaled by border about the screen centre (960, 540), half of
        // 1920 by 1080. That gives the mouse position where Cursed Energy Flow's tooltip and its
        // CE Control line must show.
        List<String> hover = render(960 + (windowX - 960) * border, 540 + (windowY - 540) * border).getDrawnText();
        assertTrue(hover.contains("Cursed Energy Flow") && hover.contains("CE Control"), hover.toString());
    }
}
