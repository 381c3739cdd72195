/*
 * Extends the JJK JujutsuScreen on the client. After each screen init, it injects an
 * IncarnationAddonTab into the screen's private tab list. While the progression GUI is enabled, it
 * intercepts scroll, middle-click and key events aimed at an ability tab. Scroll and middle-click
 * change or reset the tab's zoom only when the pointer is inside the skill tree canvas, and key
 * presses update the requirement panel or branch filter in SkillTreeUiState. An event is cancelled
 * only when it was handled, so JJK's own handling runs in every other case.
 */
package radon.sorcery_age_incarnation.client.event;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTabType;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.gui.screen.tab.AbilityTabGuiScale;
import radon.sorcery_age_incarnation.client.gui.screen.tab.IncarnationAddonTab;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeStyle;
import radon.sorcery_age_incarnation.client.gui.screen.tab.SkillTreeUiState;
import radon.sorcery_age_incarnation.client.gui.screen.tab.ZoomableJujutsuTab;
import radon.sorcery_age_incarnation.mixin.client.JujutsuScreenAccessor;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IncarnationGuiEventHandler {
    /**
     * Tabs are matched by exact class name string rather than instanceof, so subclasses of the
     * addon tab do not count as present.
     */
    private static final String INCARNATION_TAB_CLASS = "radon.sorcery_age_incarnation.client.gui.screen.tab.IncarnationAddonTab";

    private IncarnationGuiEventHandler() {
    }

    @SuppressWarnings("unchecked")
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof JujutsuScreen screen)) {
            return;
        }

        try {
            Field tabsField = JujutsuScreen.class.getDeclaredField("tabs");
            tabsField.setAccessible(true);
            List<JJKTab> tabs = (List<JJKTab>) tabsField.get(screen);
            // Init.Post can fire again for the same screen instance; this check stops a second
            // addon tab from being added to the same list.
            boolean alreadyPresent = tabs.stream().anyMatch(tab -> tab.getClass().getName().equals(INCARNATION_TAB_CLASS));
            if (alreadyPresent) {
                return;
            }

            // The two trailing constructor arguments come from the current tab count. For example,
            // with index 10 and MAX_TABS 8 they would be 10 % 8 = 2 and 10 / 8 = 1.
            int index = tabs.size();
            tabs.add(new IncarnationAddonTab(
                    screen.getMinecraft(),
                    screen,
                    JJKTabType.ABOVE,
                    index % JJKTabType.MAX_TABS,
                    index / JJKTabType.MAX_TABS
            ));
        } catch (Exception ignored) {
            // Stay quiet if JJK internals change.
        }
    }

    @SubscribeEvent
    public static void onSkillTreeScrolled(ScreenEvent.MouseScrolled.Pre event) {
        if (!ClientIncarnationState.isProgressionGuiEnabled()) {
            return;
        }

        if (!(event.getScreen() instanceof JujutsuScreen screen)) {
            return;
        }

        JJKTab selectedTab = ((JujutsuScreenAccessor) screen).sorceryAgeIncarnation$getSelectedTab();
        // Both checks must pass: the tab must be a JJK AbilityTab and must also implement
        // ZoomableJujutsuTab, which binds zoomableTab.
        if (!(selectedTab instanceof AbilityTab) || !(selectedTab instanceof ZoomableJujutsuTab zoomableTab)) {
            return;
        }

        if (!isInsideSkillTreeCanvas(screen, selectedTab, event.getMouseX(), event.getMouseY())) {
            return;
        }

        // When changeZoom returns false, the event stays uncancelled and the scroll reaches the
        // screen's normal handling.
        if (zoomableTab.sorceryAgeIncarnation$changeZoom(event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onSkillTreeMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!ClientIncarnationState.isProgressionGuiEnabled()) {
            return;
        }

        if (!(event.getScreen() instanceof JujutsuScreen screen)) {
            return;
        }
        // Only the middle button resets zoom; left and right clicks always pass through untouched.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
            return;
        }

        JJKTab selectedTab = ((JujutsuScreenAccessor) screen).sorceryAgeIncarnation$getSelectedTab();
        if (!(selectedTab instanceof AbilityTab) || !(selectedTab instanceof ZoomableJujutsuTab zoomableTab)) {
            return;
        }

        if (!isInsideSkillTreeCanvas(screen, selectedTab, event.getMouseX(), event.getMouseY())) {
            return;
        }

        if (zoomableTab.sorceryAgeIncarnation$resetZoom()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onSkillTreeKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!ClientIncarnationState.isProgressionGuiEnabled()) {
            return;
        }

        if (!(event.getScreen() instanceof JujutsuScreen screen)) {
            return;
        }

        JJKTab selectedTab = ((JujutsuScreenAccessor) screen).sorceryAgeIncarnation$getSelectedTab();
        // Key handling needs only an AbilityTab, not zoom support, and ignores where the pointer
        // is.
        if (!(selectedTab instanceof AbilityTab)) {
            return;
        }

        int key = event.getKeyCode();
        // H is checked first and returns early, so it never reaches the branch filter lookup.
        if (key == GLFW.GLFW_KEY_H) {
            SkillTreeUiState.toggleRequirementPanel();
            event.setCanceled(true);
            return;
        }

        SkillTreeStyle.Branch filter = getBranchFilterForKey(key);
        if (filter != null) {
            SkillTreeUiState.setActiveBranchFilter(filter);
            event.setCanceled(true);
            return;
        }

        // 0 sets the filter back to null, clearing whatever keys 1 to 5 selected.
        if (key == GLFW.GLFW_KEY_0) {
            SkillTreeUiState.setActiveBranchFilter(null);
            event.setCanceled(true);
        }
    }

    /**
     * Maps number keys 1 to 5 to branches. Any other key returns null, which the caller treats as
     * unhandled before trying the 0 key.
     */
    private static SkillTreeStyle.Branch getBranchFilterForKey(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_1 -> SkillTreeStyle.Branch.DOMAIN;
            case GLFW.GLFW_KEY_2 -> SkillTreeStyle.Branch.RCT;
            case GLFW.GLFW_KEY_3 -> SkillTreeStyle.Branch.CE_CONTROL;
            case GLFW.GLFW_KEY_4 -> SkillTreeStyle.Branch.BINDING_VOW;
            case GLFW.GLFW_KEY_5 -> SkillTreeStyle.Branch.TECHNIQUE;
            default -> null;
        };
    }

    /**
     * Converts the pointer to canvas-local coordinates. The GUI is a 252x140 box centred with
     * integer division, and the canvas starts 9 right and 18 down from the box corner and spans 0
     * to 234 by 0 to 113 inclusive. For example, with screen fields 452 and 340, guiLeft and
     * guiTop are both 100. Mouse (109,118) is then local (0,0), which is inside, while (344,118)
     * gives local x 235, which is outside.
     */
    private static boolean isInsideSkillTreeCanvas(JujutsuScreen screen, JJKTab selectedTab, double mouseX, double mouseY) {
        // When the tab is drawn scaled, the raw mouse position is first mapped back to unscaled
        // coordinates so the fixed bounds below still match.
        if (AbilityTabGuiScale.shouldScale(selectedTab)) {
            mouseX = AbilityTabGuiScale.toUnscaledBorderX(mouseX, screen.f_96543_, screen.f_96544_);
            mouseY = AbilityTabGuiScale.toUnscaledBorderY(mouseY, screen.f_96543_, screen.f_96544_);
        }

        int guiLeft = (screen.f_96543_ - 252) / 2;
        int guiTop = (screen.f_96544_ - 140) / 2;

        double localMouseX = mouseX - guiLeft - 9.0D;
        double localMouseY = mouseY - guiTop - 18.0D;
        return localMouseX >= 0.0D && localMouseX <= 234.0D && localMouseY >= 0.0D && localMouseY <= 113.0D;
    }
}
