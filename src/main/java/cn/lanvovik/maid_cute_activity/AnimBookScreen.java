/*
 * Reuses the maid model picker as a checklist: clicking a model toggles its id in AnimBookData and
 * saves at once, while a badge over each preview and a tooltip line show whether isModelExcluded
 * holds for it. A side panel shows the title and AnimBookData.count(), and a checkbox beneath it
 * sets the YSM flag. Data is saved on every toggle and again whenever the screen is removed. The
 * screen can only be built through open(), which needs a loaded client level to create the preview
 * maid.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.model.MaidModelGui;
import com.github.tartaricacid.touhoulittlemaid.client.resource.pojo.MaidModelInfo;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;

public class AnimBookScreen extends MaidModelGui {
    private static final int PANEL_X = 14;

    /**
     * Private, so open() is the only way to build the screen, and a preview maid always exists.
     */
    private AnimBookScreen(EntityMaid previewMaid) {
        super(previewMaid);
    }

    public static void open() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level no maid entity can be created, so the call does nothing.
        if (minecraft.level == null) {
            return;
        }
        EntityMaid preview = EntityMaid.TYPE.create(minecraft.level);
        // create may yield null, and in that case no screen opens.
        if (preview != null) {
            minecraft.setScreen(new AnimBookScreen(preview));
        }
    }

    @Override
    public void init() {
        super.init();
        Component ysmLabel = Component.translatable("gui.maid_cute_activity.animbook.ysm");
        // Must match the textY in render, because the checkbox at textY + 47 sits just under the
        // panel, whose bottom edge is textY + 40; with height 240, textY is 96, the panel spans
        // 89..136 and the checkbox starts at 143.
        int textY = this.height / 2 - 24;
        Checkbox ysmCheckbox = Checkbox.builder(ysmLabel, this.font).pos(PANEL_X, textY + 47).selected(AnimBookData.isYsmExcluded()).onValueChange((box, value) -> {
            AnimBookData.setExcludeYsm(value);
            AnimBookData.save();
        }).build();
        this.addRenderableWidget(ysmCheckbox);
    }

    @Override
    protected void notifyModelChange(EntityMaid maid, MaidModelInfo info) {
        // The preview maid is switched to the clicked model as a non-YSM model, so the preview
        // follows each click whether it added or removed the id.
        String modelId = info.getModelId().toString();
        AnimBookData.toggleModel(modelId);
        AnimBookData.save();
        maid.setIsYsmModel(false);
        maid.setModelId(modelId);
    }

    @Override
    protected void openDetailsGui(EntityMaid maid, MaidModelInfo info) {
        // Intentionally empty: choosing a model toggles it instead of opening details.
    }

    @Override
    protected void drawRightEntity(GuiGraphics graphics, int posX, int posY, MaidModelInfo info) {
        super.drawRightEntity(graphics, posX, posY, info);
        boolean selected = AnimBookData.isModelExcluded(info.getModelId().toString());
        // The outline spans posX-9..posX+9 and posY-25..posY+1, and an 8 by 9 badge at its
        // top-right corner shows a green check when the id is excluded and a red cross otherwise.
        graphics.renderOutline(posX - 9, posY - 25, 18, 26, selected ? 0xFF39D36D : 0xFF7A4A4A);
        graphics.fill(posX + 2, posY - 25, posX + 10, posY - 16, selected ? 0xE0208A48 : 0xD04A3030);
        graphics.drawString(this.font, selected ? "✓" : "×", posX + 3, posY - 25, selected ? 0xFFFFFFFF : 0xFFFFB0B0, false);
    }

    @Override
    protected void addModelCustomTips(MaidModelInfo info, List<Component> tooltips) {
        super.addModelCustomTips(info, tooltips);
        boolean selected = AnimBookData.isModelExcluded(info.getModelId().toString());
        // The key suffix and colour follow the same isModelExcluded check as the badge.
        tooltips.add(Component.translatable("gui.maid_cute_activity.animbook.entry." + (selected ? "excluded" : "included")).withStyle(selected ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int textY = this.height / 2 - 24;
        // The panel box covers x 8..140 and y textY-7..textY+40, and the outline's width 132 and
        // height 47 match it.
        graphics.fill(8, textY - 7, 140, textY + 40, 0xA0181820);
        graphics.renderOutline(8, textY - 7, 132, 47, 0xFF6E91A7);
        graphics.drawString(this.font, Component.translatable("gui.maid_cute_activity.animbook.title"), PANEL_X, textY, 0xFFFFFF, false);
        graphics.drawString(this.font, Component.translatable("gui.maid_cute_activity.animbook.count", AnimBookData.count()), PANEL_X, textY + 13, 0xA0E8FF, false);
        graphics.drawCenteredString(this.font, Component.translatable("gui.maid_cute_activity.animbook.hint"), this.width / 2, this.height - 12, 0xB0B0B0);
    }

    protected void onClickCloseButton() {
        AnimBookData.save();
        // Clearing the screen returns to the game; the data was already saved on the line before.
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void removed() {
        AnimBookData.save();
        super.removed();
    }
}
