// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.client.gui.entity.model.MaidModelGui (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.client.gui.entity.model;

import com.github.tartaricacid.touhoulittlemaid.client.resource.pojo.MaidModelInfo;
import com.github.tartaricacid.touhoulittlemaid.entity.info.ServerCustomPackLoader;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.util.ParseI18n;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The model picker: lists the known maid models; picking one applies it to the maid. */
public class MaidModelGui extends Screen {
    private static final int COLUMNS = 8;
    private static final int CELL_WIDTH = 32;
    private static final int CELL_HEIGHT = 40;

    protected final EntityMaid maid;
    private final List<MaidModelInfo> models = new ArrayList<>();

    public MaidModelGui(EntityMaid maid) {
        super(Component.translatable("gui.touhou_little_maid.model_gui.title"));
        this.maid = maid;
    }

    @Override
    public void init() {
        models.clear();
        models.addAll(ServerCustomPackLoader.SERVER_MAID_MODELS.getModelInfos());
    }

    public List<MaidModelInfo> getModels() {
        return models;
    }

    /** What a click on a model entry does. */
    public void selectModel(MaidModelInfo info) {
        notifyModelChange(maid, info);
    }

    protected void notifyModelChange(EntityMaid maid, MaidModelInfo info) {
        maid.setModelId(info.getModelId().toString());
    }

    protected void openDetailsGui(EntityMaid maid, MaidModelInfo info) {
        System.out.println("[seen] model details " + info.getModelId());
    }

    /**
     * Draws nothing in this stub, while the real model picker renders a preview of the maid
     * wearing the hovered model here.
     */
    protected void drawRightEntity(GuiGraphics graphics, int posX, int posY, MaidModelInfo info) {
    }

    protected void addModelCustomTips(MaidModelInfo info, List<Component> tooltips) {
        tooltips.add(ParseI18n.parse(info.getName()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < models.size(); i++) {
            int posX = this.width / 2 + (i % COLUMNS - COLUMNS / 2) * CELL_WIDTH + CELL_WIDTH / 2;
            int posY = 40 + (i / COLUMNS + 1) * CELL_HEIGHT;
            drawRightEntity(graphics, posX, posY, models.get(i));
        }
    }
}
