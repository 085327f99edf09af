/*
 * Shows a fixed snapshot of a maid's heart, sleep and food as three labelled bars on a centred
 * panel, with a button that opens MaidStatsConfigScreen and passes this screen as its parent. The
 * values are captured in the constructor and never refreshed, so showing new numbers needs a new
 * screen. init, which runs when the screen opens or resizes, computes the panel origin that both
 * drawing passes use. render draws the title and delegates each row to drawStatBar, re-reading the
 * threshold config every frame. The game does not pause, and Escape or the inventory key closes
 * the screen.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * GUI displaying three attribute progress bars: heart, sleep, food.
 */
public class MaidStatsScreen extends Screen {

    // ── Layout constants ───────────────────────────────────────────
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 180;
    private static final int BAR_WIDTH = 160;
    private static final int BAR_HEIGHT = 16;
    private static final int TEXT_COLOR = 0xFFFFFF;
    /**
     * Colours are ARGB, and the 0x55 alpha makes the empty bar track translucent.
     */
    private static final int BAR_BG_COLOR = 0x55000000;
    private static final int HEART_COLOR = 0xFFFF6B6B;  // red
    private static final int SLEEP_COLOR = 0xFF6BA3FF;  // blue
    private static final int FOOD_COLOR = 0xFFFFB86B;   // orange

    private static final ResourceLocation PANEL_BACKGROUND = ResourceLocation.fromNamespaceAndPath(
    "maid_cute_activity",
    "textures/gui/dispatch_background.png"
    );
    /**
     * The full 320x226 texture is scaled down into the 220x180 panel by the blit call below.
     */
    private static final int PANEL_BG_TEX_WIDTH = 320;
    private static final int PANEL_BG_TEX_HEIGHT = 226;

    // ── Data ───────────────────────────────────────────────────────
    private final int maidEntityId;
    private final int heart;     // 0-100
    private final int sleep;     // 0-100
    private final int food;      // 0-100

    // ── Computed centre position ───────────────────────────────────
    private int leftPos;
    private int topPos;

    protected MaidStatsScreen(int maidEntityId, int heart, int sleep, int food) {
        super(Component.translatable("gui.maid_cute_activity.maid_stats_title"));
        this.maidEntityId = maidEntityId;
        this.heart = heart;
        this.sleep = sleep;
        this.food = food;
    }

    @Override
    protected void init() {
        super.init();
        // Integer division centres the panel. For example, a window 427 wide gives (427 - 220) / 2
        // = 103.
        leftPos = (this.width - PANEL_WIDTH) / 2;
        topPos = (this.height - PANEL_HEIGHT) / 2;

        // Config button at bottom
        int buttonWidth = 80;
        int buttonHeight = 20;
        // The button is centred horizontally (leftPos + 70) and its bottom edge sits 10 pixels
        // above the panel bottom (topPos + 150).
        int buttonX = leftPos + (PANEL_WIDTH - buttonWidth) / 2;
        int buttonY = topPos + PANEL_HEIGHT - buttonHeight - 10;

        addRenderableWidget(
            Button.builder(
                    Component.translatable("gui.maid_cute_activity.config_button"),
                    button -> Minecraft.getInstance().setScreen(new MaidStatsConfigScreen(this))
                )
                .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
                .build()
        );
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);

        // Background panel
        g.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT, 0xCC000000);
        g.blit(
        PANEL_BACKGROUND,
        leftPos,
        topPos,
        PANEL_WIDTH,
        PANEL_HEIGHT,
        0,
        0,
        PANEL_BG_TEX_WIDTH,
        PANEL_BG_TEX_HEIGHT,
        PANEL_BG_TEX_WIDTH,
        PANEL_BG_TEX_HEIGHT
        );
        g.renderOutline(leftPos, topPos, PANEL_WIDTH, PANEL_HEIGHT, 0xFFAAAAAA);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background through renderBackground and then the widgets, so the
        // title and bars drawn after it appear on top.
        super.render(g, mouseX, mouseY, partialTick);

        // The title goes at topPos + 10, and the three rows start at topPos + 30, + 60 and + 90.
        int y = topPos + 10;
        int titleY = y;
        // Title
        g.drawCenteredString(this.font, this.title, leftPos + PANEL_WIDTH / 2, titleY, TEXT_COLOR);

        y += 20;

        // ── Three stat rows ────────────────────────────────────────
        int rowSpacing = 30;
        int barStartX = leftPos + 50;
        int rowLabelX = leftPos + 8;

        // Read thresholds from config
        int heartHigh = ModConfig.CONFIG.heartHighThreshold.get();
        int heartLow = ModConfig.CONFIG.heartLowThreshold.get();
        int sleepHigh = ModConfig.CONFIG.sleepHighThreshold.get();
        int sleepLow = ModConfig.CONFIG.sleepLowThreshold.get();
        int foodHigh = ModConfig.CONFIG.foodHighThreshold.get();
        int foodLow = ModConfig.CONFIG.foodLowThreshold.get();

        // Heart row
        drawStatBar(g, rowLabelX, barStartX, y,
            Component.translatable("gui.maid_cute_activity.stat_heart"), heart, HEART_COLOR,
            heartHigh, heartLow);
        // Sleep row
        drawStatBar(g, rowLabelX, barStartX, y + rowSpacing,
            Component.translatable("gui.maid_cute_activity.stat_sleep"), sleep, SLEEP_COLOR,
            sleepHigh, sleepLow);
        // Food row
        drawStatBar(g, rowLabelX, barStartX, y + rowSpacing * 2,
            Component.translatable("gui.maid_cute_activity.stat_food"), food, FOOD_COLOR,
            foodHigh, foodLow);
    }

    private void drawStatBar(GuiGraphics g, int labelX, int barX, int y,
                             Component label, int value, int color,
                             int highThreshold, int lowThreshold) {
        // Label
        g.drawString(this.font, label, labelX, y + (BAR_HEIGHT - this.font.lineHeight) / 2, TEXT_COLOR);

        // Bar background
        g.fill(barX, y, barX + BAR_WIDTH, y + BAR_HEIGHT, BAR_BG_COLOR);

        // Filled portion
        int fillWidth = (int) ((value / 100.0) * BAR_WIDTH);
        g.fill(barX, y, barX + fillWidth, y + BAR_HEIGHT, color);

        // Percentage/count text centred on bar
        String valueText = value + "/100";
        // The "value/100" text is centred on the full bar width, not on the filled part.
        int textX = barX + (BAR_WIDTH - this.font.width(valueText)) / 2;
        int textY = y + (BAR_HEIGHT - this.font.lineHeight) / 2;
        g.drawString(this.font, valueText, textX, textY, TEXT_COLOR);

        // High threshold marker (white vertical line)
        if (highThreshold > 0 && highThreshold < 100) {
            int highX = barX + (int) ((highThreshold / 100.0) * BAR_WIDTH);
            g.fill(highX, y, highX + 1, y + BAR_HEIGHT, 0xFFFFFFFF);
        }

        // Low threshold marker (gray vertical line)
        if (lowThreshold > 0 && lowThreshold < 100) {
            int lowX = barX + (int) ((lowThreshold / 100.0) * BAR_WIDTH);
            g.fill(lowX, y, lowX + 1, y + BAR_HEIGHT, 0xFF888888);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key code. The inventory key also closes the screen, as it does
        // for container screens.
        if (keyCode == 256 || this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game ticking in singleplayer while the panel is open.
        return false;
    }
}
