// Stand-in for the Jujutsu Kaisen mod's AbilityTab: the skill tree, a scrollable canvas with one
// AbilityWidget node for each of JJK's abilities, laid out from their parents: a root starts a row at
// the left, a child sits one column right of its parent, the first on its parent's row and the rest
// on rows below. The node under the pointer shows its tooltip, and a click unlocks the node last
// shown under the pointer.
package radon.jujutsu_kaisen.client.gui.screen.tab;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.widget.AbilityWidget;

public class AbilityTab extends JJKTab {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("jujutsu_kaisen", "textures/gui/tab/abilities.png");

    private final Map<Ability, int[]> cells = new HashMap<>();
    private final Map<Ability, AbilityWidget> abilities = new LinkedHashMap<>();
    private AbilityWidget hovered;

    public AbilityTab(Minecraft minecraft, JujutsuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, ItemStack.EMPTY, Component.literal("Abilities"), BACKGROUND, true);
        List<Ability> all = JJKAbilities.getAbilities();
        int row = 0;
        for (Ability ability : all) {
            if (parentOf(ability) == null) {
                row = layout(ability, 0, row, all) + 1;
            }
        }
        for (Ability ability : all) {
            AbilityWidget widget = new AbilityWidget(this, minecraft, ability);
            abilities.put(ability, widget);
            minX = Math.min(minX, widget.getX());
            minY = Math.min(minY, widget.getY());
            maxX = Math.max(maxX, widget.getX() + 28);
            maxY = Math.max(maxY, widget.getY() + 27);
        }
    }

    private Ability parentOf(Ability ability) {
        return minecraft.f_91074_ == null ? null : ability.getParent(minecraft.f_91074_);
    }

    /** Places the ability, then its children to its right; returns the last row used. */
    private int layout(Ability ability, int column, int row, List<Ability> all) {
        cells.put(ability, new int[] {column, row});
        int last = row;
        boolean first = true;
        for (Ability child : all) {
            if (parentOf(child) == ability) {
                last = layout(child, column + 1, first ? row : last + 1, all);
                first = false;
            }
        }
        return last;
    }

    /** The ability's column and row in the tree. */
    public int[] getCell(Ability ability) {
        return cells.get(ability);
    }

    /** The canvas, with the player's unspent skill points in its corner. */
    @Override
    public void drawContents(GuiGraphics graphics, int x, int y) {
        super.drawContents(graphics, x, y);
        ISorcererData cap = minecraft.f_91074_ == null ? null : minecraft.f_91074_.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        if (cap != null) {
            graphics.drawString(minecraft.f_91062_, "Points: " + cap.getSkillPoints(), x + 4, y + 104, 0xFFFFFF);
        }
    }

    @Override
    protected void drawCustom(GuiGraphics graphics, int x, int y) {
        for (AbilityWidget widget : abilities.values()) {
            widget.update();
            widget.draw(graphics, x, y);
        }
    }

    /** The tooltip of the node under the pointer, if it is on the canvas. */
    @Override
    public void drawTooltips(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        int localX = mouseX - x - 9;
        int localY = mouseY - y - 18;
        int offsetX = Mth.m_14107_(scrollX);
        int offsetY = Mth.m_14107_(scrollY);
        hovered = null;
        if (localX >= 0 && localX < 234 && localY >= 0 && localY < 113) {
            hovered = abilities.values().stream().filter(widget -> widget.isMouseOver(offsetX, offsetY, localX, localY)).findFirst().orElse(null);
        }
        if (hovered != null) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 9, y + 18, 400.0F);
            hovered.drawHover(graphics, offsetX, offsetY, 1.0F, x, y);
            graphics.m_280168_().m_85849_();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || hovered == null) {
            return false;
        }
        hovered.unlock();
        return true;
    }
}
