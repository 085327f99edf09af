// Stand-in for Minecraft's net.minecraft.client.gui.Gui (only the members this mod's mixin targets).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** The in-game HUD; only the sleep overlay is kept. */
public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        renderSleepOverlay(guiGraphics, deltaTracker);
    }

    /** Darkens the screen while the player sleeps. */
    private void renderSleepOverlay(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (minecraft.player != null && minecraft.player.isSleeping()) {
            guiGraphics.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xB0101020);
        }
    }
}
