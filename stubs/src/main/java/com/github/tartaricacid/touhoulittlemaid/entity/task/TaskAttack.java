// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;

import net.minecraft.resources.ResourceLocation;

public class TaskAttack implements IMaidTask {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "attack");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
