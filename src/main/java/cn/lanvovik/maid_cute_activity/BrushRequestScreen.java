/*
 * Dialog that lets the player answer a maid's brush request: a preview of the maid on the left,
 * wrapped question text on the right and three reply buttons. init lays everything out from base
 * sizes scaled by the eat-together invite settings in ModConfig, and render draws from the cached
 * positions. Clicking a reply sends a BrushRequestChoicePacket with index 0, 1 or 2 and closes the
 * screen. Escape or the inventory key closes it without sending anything.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 女仆梳理毛发请求界面。
 *
 * <p>布局参考“女仆进餐邀请”：左侧女仆预览，右侧问句与选项按钮。
 */
public class BrushRequestScreen extends Screen {
    /**
     * Unscaled panel and preview sizes in GUI pixels; init multiplies them by config scales and
     * clamps them to minimums.
     */
    private static final int BASE_PANEL_WIDTH = 330;
    private static final int BASE_PANEL_HEIGHT = 220;
    private static final int BASE_PREVIEW_WIDTH = 106;
    private static final int BASE_PREVIEW_HEIGHT = 172;

    private static final int PANEL_PAD = 16;

    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int BG_COLOR = 0xCC000000;

    private final int maidEntityId;

    /**
     * Panel origin in screen coordinates, recomputed each time init runs.
     */
    private int leftPos;
    private int topPos;
    private int panelWidth;
    private int panelHeight;

    /**
     * Preview box corners relative to the panel origin; render adds leftPos and topPos to them.
     */
    private int previewX0;
    private int previewY0;
    private int previewX1;
    private int previewY1;
    private double entitySize;

    /**
     * Absolute screen position where the question text starts; the buttons are aligned from textX
     * as well.
     */
    private int textX;
    private int textY;

    protected BrushRequestScreen(int maidEntityId) {
        super(Component.literal("梳理毛发请求"));
        this.maidEntityId = maidEntityId;
    }

    public static void open(int maidEntityId) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or a player there is nothing to show, so the request is ignored.
        if (mc.level == null || mc.player == null) {
            return;
        }
        mc.setScreen(new BrushRequestScreen(maidEntityId));
    }

    @Override
    protected void init() {
        super.init();

        ModConfig cfg = ModConfig.CONFIG;
        // Example: a width scale of 0.5 gives round(165)=165, which is lifted to the 180 minimum;
        // a scale of 1.2 gives 396. The height is floored at 160.
        this.panelWidth = Math.max(180, (int) Math.round(BASE_PANEL_WIDTH * cfg.eatTogetherInvitePanelWidthScale.get()));
        this.panelHeight = Math.max(160, (int) Math.round(BASE_PANEL_HEIGHT * cfg.eatTogetherInvitePanelHeightScale.get()));
        // Centres the panel; if the panel is wider than the screen, leftPos goes negative.
        this.leftPos = (this.width - this.panelWidth) / 2;
        this.topPos = (this.height - this.panelHeight) / 2;

        int pw = Math.max(24, (int) Math.round(BASE_PREVIEW_WIDTH * cfg.eatTogetherInvitePreviewScale.get()));
        int ph = Math.max(24, (int) Math.round(BASE_PREVIEW_HEIGHT * cfg.eatTogetherInvitePreviewScale.get()));
        this.previewX0 = PANEL_PAD;
        this.previewY0 = PANEL_PAD;
        // The preview keeps PANEL_PAD free on the right and bottom; e.g. panel width 180 and
        // preview scale 2 (pw 212) cap previewX1 at min(228, 164) = 164.
        this.previewX1 = Math.min(this.previewX0 + pw, this.panelWidth - PANEL_PAD);
        this.previewY1 = Math.min(this.previewY0 + ph, this.panelHeight - PANEL_PAD);

        this.entitySize = cfg.eatTogetherInviteEntitySize.get();

        // The text starts 12 px right of the preview box plus the configured offset, so a wider
        // preview pushes both the text and the buttons to the right.
        this.textX = this.leftPos + this.previewX1 + 12 + cfg.eatTogetherInviteTextOffsetX.get();
        this.textY = this.topPos + this.previewY0 + 18 + cfg.eatTogetherInviteTextOffsetY.get();

        int buttonX = this.textX + cfg.eatTogetherInviteButtonOffsetX.get();
        // Free space from buttonX to 14 px inside the panel's right edge; it can be negative on
        // narrow panels, and the width clamp below handles that case.
        int buttonWidth = (this.leftPos + this.panelWidth - 14) - buttonX;

        // Button rows start 108 px below the panel top whatever the text length, and each row is
        // 28 px below the last (20 px button plus an 8 px gap).
        int button1Y = this.topPos + 108 + cfg.eatTogetherInviteButtonOffsetY.get();
        // Each button's width is the free space clamped to 120..190; e.g. 250 gives 190 and 40
        // gives 120, which can reach past the panel edge.
        addRenderableWidget(Button.builder(Component.literal("真拿你没办法～"), btn -> choose(0))
                .bounds(buttonX, button1Y, Math.max(120, Math.min(buttonWidth, 190)), 20)
                .build());

        addRenderableWidget(Button.builder(Component.literal("抱歉，我很忙，下次一定"), btn -> choose(1))
                .bounds(buttonX, button1Y + 28, Math.max(120, Math.min(buttonWidth, 190)), 20)
                .build());

        addRenderableWidget(Button.builder(Component.literal("滚！自己理去！"), btn -> choose(2))
                .bounds(buttonX, button1Y + 56, Math.max(120, Math.min(buttonWidth, 190)), 20)
                .build());
    }

    /**
     * The index matches the button order from top to bottom; onClose follows at once, so one click
     * sends exactly one choice.
     */
    private void choose(int choice) {
        PacketDistributor.sendToServer(new BrushRequestChoicePacket(maidEntityId, choice));
        onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The panel is filled after the default background, so it sits on top of the dimming.
        super.renderBackground(g, mouseX, mouseY, partialTick);

        g.fill(this.leftPos, this.topPos, this.leftPos + this.panelWidth, this.topPos + this.panelHeight, BG_COLOR);
        g.renderOutline(this.leftPos, this.topPos, this.panelWidth, this.panelHeight, 0xFFAAAAAA);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and the buttons first, so the preview box, the maid
        // and the text drawn below appear over them.
        super.render(g, mouseX, mouseY, partialTick);

        g.fill(this.leftPos + this.previewX0, this.topPos + this.previewY0, this.leftPos + this.previewX1,
                this.topPos + this.previewY1, 0x55000000);
        g.renderOutline(this.leftPos + this.previewX0, this.topPos + this.previewY0,
                this.previewX1 - this.previewX0, this.previewY1 - this.previewY0, 0xFF888888);

        // The maid is looked up by ID on every frame; if she is missing or dead, the preview box
        // stays empty and the buttons still work.
        Entity maid = getClientMaid();
        if (maid instanceof EntityMaid livingMaid && livingMaid.isAlive()) {
            // Draws the maid inside the preview box at entitySize scale with a 0.35 vertical
            // offset and zero angle components, so she does not follow the cursor.
            InventoryScreen.renderEntityInInventoryFollowsAngle(g,
                    this.leftPos + this.previewX0, this.topPos + this.previewY0,
                    this.leftPos + this.previewX1, this.topPos + this.previewY1,
                    (int) Math.round(this.entitySize), 0.35f, 0, 0, livingMaid);
        }

        // The text area is at most 180 px wide and never goes past 14 px inside the panel's right
        // edge.
        int textMaxX = Math.min(this.leftPos + this.panelWidth - 14, this.textX + 180);
        Component askText = Component.literal("她点点头，双眼看着你，目光充满期待，乖乖的等着你给她梳理毛发");

        List<FormattedCharSequence> lines = this.font.split(askText, textMaxX - this.textX);
        int lineY = this.textY;
        for (FormattedCharSequence line : lines) {
            // Each wrapped line is centred in the area; e.g. area width 180 and line width 120
            // give drawX = textX + 30. Lines advance by font height plus 2 px.
            int drawX = this.textX + (textMaxX - this.textX - this.font.width(line)) / 2;
            g.drawString(this.font, line, drawX, lineY, TEXT_COLOR);
            lineY += this.font.lineHeight + 2;
        }
    }

    private Entity getClientMaid() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        return mc.level.getEntity(maidEntityId);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key code; both Escape and the inventory key close the screen
        // without sending a choice packet.
        if (keyCode == 256 || minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
