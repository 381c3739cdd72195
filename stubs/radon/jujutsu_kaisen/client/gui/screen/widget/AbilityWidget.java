// Stand-in for the Jujutsu Kaisen mod's AbilityWidget: one ability's node in the skill tree, at its
// parent-tree cell (32 pixels a column, 28 a row): a 26 by 26 frame showing whether the player has it
// unlocked, may unlock it or is blocked from it, a tooltip with its name, cost and unlock cost, and a
// click that sends JJK's unlock request when the player may unlock it.
package radon.jujutsu_kaisen.client.gui.screen.widget;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import radon.jujutsu_kaisen.ability.JJKAbilities;
import radon.jujutsu_kaisen.ability.base.Ability;
import radon.jujutsu_kaisen.client.gui.screen.tab.AbilityTab;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.c2s.UnlockAbilityC2SPacket;

public class AbilityWidget {
    private static final ResourceLocation FRAMES = new ResourceLocation("jujutsu_kaisen", "textures/gui/ability_frames.png");

    private final AbilityTab tab;
    private final Minecraft minecraft;
    private final Ability ability;
    private final Component title;
    private final List<FormattedCharSequence> description;
    private final int width;
    private final int x;
    private final int y;
    private boolean unlocked;
    private boolean unlockable;
    private boolean blocked;

    public AbilityWidget(AbilityTab tab, Minecraft minecraft, Ability ability) {
        this.tab = tab;
        this.minecraft = minecraft;
        this.ability = ability;
        int[] cell = tab.getCell(ability);
        this.x = cell[0] * 32;
        this.y = cell[1] * 28;
        this.title = ability.getName();
        this.width = Math.max(120, minecraft.f_91062_.width(title) + 40);
        String text = (minecraft.f_91074_ == null ? "" : "Cost: " + Math.round(ability.getCost(minecraft.f_91074_)) + " CE. ")
                + "Unlocking takes " + (minecraft.f_91074_ == null ? 0 : ability.getRealPointsCost(minecraft.f_91074_)) + " points.";
        this.description = minecraft.f_91062_.split(text, width - 10).stream().map(line -> (FormattedCharSequence) () -> line).toList();
        update();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Reads the player's state: unlocked, may unlock, or blocked. */
    public void update() {
        LocalPlayer player = minecraft.f_91074_;
        unlocked = player != null && ability.isUnlocked(player);
        blocked = player != null && ability.isBlocked(player);
        unlockable = player != null && !unlocked && ability.canUnlock(player);
    }

    /** The frame, the canvas scrolled by (x, y). */
    public void draw(GuiGraphics graphics, int x, int y) {
        float frame = unlocked ? 0.0F : unlockable ? 26.0F : 52.0F;
        graphics.m_280163_(FRAMES, x + this.x + 3, y + this.y, frame, blocked ? 26.0F : 0.0F, 26, 26, 256, 256);
    }

    /** The tooltip beside the node, flipped to its left where it would leave the screen. */
    public void drawHover(GuiGraphics graphics, int x, int y, float fade, int width, int height) {
        boolean alignRight = width + x + this.x + this.width + 26 >= tab.getScreen().f_96543_;
        int left = alignRight ? x + this.x - this.width + 32 : x + this.x;
        int top = y + this.y;
        graphics.m_280509_(left, top, left + this.width, top + 32 + description.size() * 9, 0xE0100010);
        graphics.drawString(minecraft.f_91062_, title, alignRight ? left + 5 : left + 32, top + 9, 0xFFFFFF);
        for (int line = 0; line < description.size(); line++) {
            graphics.drawString(minecraft.f_91062_, description.get(line).text(), left + 5, top + 30 + line * 9, 0xAAAAAA);
        }
    }

    /** Whether the pointer (mouseX, mouseY) is on the node, the canvas scrolled by (x, y). */
    public boolean isMouseOver(int x, int y, int mouseX, int mouseY) {
        int left = x + this.x;
        int top = y + this.y;
        return mouseX >= left && mouseX <= left + 26 && mouseY >= top && mouseY <= top + 26;
    }

    /** Asks the server to unlock the ability, when the player may. */
    public void unlock() {
        if (unlockable) {
            PacketHandler.sendToServer(new UnlockAbilityC2SPacket(JJKAbilities.getKey(ability)));
        }
    }
}
