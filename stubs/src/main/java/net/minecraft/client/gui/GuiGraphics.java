// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (only the members this mod calls).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Nothing is drawn; each call is kept as a short line in {@link #calls} so a run can be inspected. */
public class GuiGraphics {
    public final List<String> calls = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int color) {
        calls.add("fill " + x0 + "," + y0 + "," + x1 + "," + y1 + " #" + Integer.toHexString(color));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        calls.add("outline " + x + "," + y + " " + width + "x" + height + " #" + Integer.toHexString(color));
    }

    /**
     * u, v, uWidth, vHeight and the texture size are not recorded; in Minecraft they choose which
     * region of the texture is drawn.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        calls.add("blit " + texture + " " + x + "," + y + " " + width + "x" + height);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        calls.add("text " + x + "," + y + " " + text);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text instanceof Font.Line l ? l.text() : "", x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }
}
