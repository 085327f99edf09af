// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.client.resource.pojo.MaidModelInfo (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.client.resource.pojo;

import net.minecraft.resources.ResourceLocation;

/** One maid model of a model pack: its id and display name (may be an i18n "{key}"). */
public class MaidModelInfo {
    private final ResourceLocation modelId;
    private final String name;

    public MaidModelInfo(ResourceLocation modelId, String name) {
        this.modelId = modelId;
        this.name = name;
    }

    public ResourceLocation getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }
}
