/*
 * Shows a centred panel inviting the player to let a maid, found by entity id, join the meal: a
 * live preview of the maid, a wrapped question and two buttons. init derives all layout from
 * ModConfig scales and offsets into fields that renderBackground and render then read each frame.
 * Either button sends EatTogetherChoicePacket with the answer, true or false, and closes the
 * screen; closing by key sends nothing.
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
import net.neoforged.neoforge.network.PacketDistributor;

public class EatTogetherInviteScreen extends Screen {
    private static final int BASE_PANEL_WIDTH = 330;
    private static final int BASE_PANEL_HEIGHT = 200;
    private static final int BASE_PREVIEW_WIDTH = 106;
    private static final int BASE_PREVIEW_HEIGHT = 172;
    private static final int PANEL_PAD = 16;
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int BG_COLOR = 0xCC000000;

    private final int maidEntityId;

    /**
     * Layout computed in init; previewX0 to previewY1 are relative to the panel's top-left corner,
     * while textX and textY are absolute screen coordinates.
     */
    private int leftPos;
    private int topPos;
    private int panelWidth;
    private int panelHeight;
    private int previewX0;
    private int previewY0;
    private int previewX1;
    private int previewY1;
    private double entitySize;
    private int textX;
    private int textY;
    private int textMaxWidth;

    protected EatTogetherInviteScreen(int maidEntityId) {
        super(Component.literal("一起开饭邀请"));
        this.maidEntityId = maidEntityId;
    }

    public static void open(int maidEntityId) {
        Minecraft mc = Minecraft.getInstance();
        // With no level or player loaded, the invite is dropped without opening anything.
        if (mc.level == null) return;
        if (mc.player == null) return;
        Minecraft.getInstance().setScreen(new EatTogetherInviteScreen(maidEntityId));
    }

    @Override
    protected void init() {
        super.init();
        ModConfig cfg = ModConfig.CONFIG;
        // Floored at 140: scale 1.0 gives 330, while scale 0.3 gives round(99)=99, which is raised
        // to 140.
        this.panelWidth = Math.max(140, (int) Math.round(BASE_PANEL_WIDTH * cfg.eatTogetherInvitePanelWidthScale.get()));
        this.panelHeight = Math.max(140, (int) Math.round(BASE_PANEL_HEIGHT * cfg.eatTogetherInvitePanelHeightScale.get()));
        this.leftPos = (this.width - this.panelWidth) / 2;
        this.topPos = (this.height - this.panelHeight) / 2;

        int pw = Math.max(24, (int) Math.round(BASE_PREVIEW_WIDTH * cfg.eatTogetherInvitePreviewScale.get()));
        int ph = Math.max(24, (int) Math.round(BASE_PREVIEW_HEIGHT * cfg.eatTogetherInvitePreviewScale.get()));
        this.previewX0 = PANEL_PAD;
        this.previewY0 = PANEL_PAD;
        // Clamped to leave PANEL_PAD free at the right and bottom; at preview scale 1.0 the box
        // spans x 16 to 122, since 16+106 is below 330-16.
        this.previewX1 = Math.min(this.previewX0 + pw, this.panelWidth - PANEL_PAD);
        this.previewY1 = Math.min(this.previewY0 + ph, this.panelHeight - PANEL_PAD);
        this.entitySize = cfg.eatTogetherInviteEntitySize.get();

        // With default sizes and zero offsets the text starts at leftPos+134, leaving
        // 330-14-134=182 pixels before the 14-pixel right margin; the width never drops below 20
        // even when offsets push the text past the panel.
        this.textX = this.leftPos + this.previewX1 + 12 + cfg.eatTogetherInviteTextOffsetX.get();
        this.textY = this.topPos + this.previewY0 + 18 + cfg.eatTogetherInviteTextOffsetY.get();
        this.textMaxWidth = Math.max(20, this.leftPos + this.panelWidth - 14 - this.textX);

        int buttonX = this.textX + cfg.eatTogetherInviteButtonOffsetX.get();
        // Can be small or negative; each button clamps it, so 182 available gives widths of 120
        // and 150, and never less than 60 and 80.
        int buttonWidth = this.leftPos + this.panelWidth - 14 - buttonX;
        int button1Y = this.topPos + 118 + cfg.eatTogetherInviteButtonOffsetY.get();
        this.addRenderableWidget(Button.builder(Component.literal("同意"), b -> {
            // Sends the answer for this maid and then closes; the refuse button below does the
            // same with false.
            PacketDistributor.sendToServer(new EatTogetherChoicePacket(maidEntityId, true));
            onClose();
        }).bounds(buttonX, button1Y, Math.max(60, Math.min(buttonWidth, 120)), 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("滚出去喝西北风去吧"), b -> {
            PacketDistributor.sendToServer(new EatTogetherChoicePacket(maidEntityId, false));
            onClose();
        }).bounds(buttonX, button1Y + 28, Math.max(80, Math.min(buttonWidth, 150)), 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.panelWidth, this.topPos + this.panelHeight, BG_COLOR);
        guiGraphics.renderOutline(this.leftPos, this.topPos, this.panelWidth, this.panelHeight, 0xFFAAAAAA);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background and buttons are drawn first, so the preview box and text paint over them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(this.leftPos + this.previewX0, this.topPos + this.previewY0, this.leftPos + this.previewX1, this.topPos + this.previewY1, 0x55000000);
        guiGraphics.renderOutline(this.leftPos + this.previewX0, this.topPos + this.previewY0, this.previewX1 - this.previewX0, this.previewY1 - this.previewY0, 0xFF888888);

        var maid = getClientMaid();
        // Looked up every frame, so the preview vanishes if the maid is unloaded, dead or the id
        // names another entity.
        if (maid instanceof EntityMaid livingMaid && livingMaid.isAlive()) {
            // Fits the maid into the preview box with zero angle components, so she faces a fixed
            // way instead of following the mouse.
            InventoryScreen.renderEntityInInventoryFollowsAngle(
                    guiGraphics,
                    this.leftPos + this.previewX0,
                    this.topPos + this.previewY0,
                    this.leftPos + this.previewX1,
                    this.topPos + this.previewY1,
                    (int) Math.round(this.entitySize),
                    0.35f,
                    0.0f,
                    0.0f,
                    livingMaid
            );
        }

        // Clamped again because textMaxWidth may have been raised to its 20-pixel floor.
        int textMaxX = Math.min(this.leftPos + this.panelWidth - 14, this.textX + this.textMaxWidth);
        Component askText = Component.literal("这个女仆恳求你让她一起加入吃饭，是否同意她上桌?");
        List<FormattedCharSequence> lines = this.font.split(askText, textMaxX - this.textX);
        int lineY = this.textY;
        for (FormattedCharSequence line : lines) {
            // Centres each line in the column: a 100-pixel line in a 182-pixel column starts 41
            // pixels right of textX.
            int drawX = this.textX + (textMaxX - this.textX - this.font.width(line)) / 2;
            guiGraphics.drawString(this.font, line, drawX, lineY, TEXT_COLOR);
            lineY += this.font.lineHeight + 2;
        }
    }

    private net.minecraft.world.entity.Entity getClientMaid() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // Null when no level is loaded or no entity has this id.
        return mc.level.getEntity(maidEntityId);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 or the inventory key closes without sending any choice; other keys fall
        // through to the default handling.
        if (keyCode == 256 || minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
