// Stand-in for Minecraft's GuiGraphics: draws nothing, but keeps each text drawn on it, and each
// rectangle filled on it, so that a run can read what a screen or overlay shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final List<String> drawnText = new ArrayList<>();
    private final List<int[]> fills = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** The texts drawn so far, in order. */
    public List<String> getDrawnText() {
        return drawnText;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    /** drawString */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawnText.add(text.getString());
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text, x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        drawCenteredString(font, text, x, y, color);
    }

    /** The rectangles filled so far, in order, each as {minX, minY, maxX, maxY, color} in the coordinates given. */
    public List<int[]> getFills() {
        return fills;
    }

    /** fill: a coloured rectangle. */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
        // Stored as passed, with neither the pose nor a min/max ordering applied, unlike
        // Minecraft's fill.
        fills.add(new int[] {minX, minY, maxX, maxY, color});
    }

    /** drawString, with or without a shadow */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, x, y, color);
    }

    /** enableScissor: nothing is drawn, so nothing is clipped. */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
    }

    /** disableScissor */
    public void m_280618_() {
    }

    /** blit: part of a texture. */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }
}
