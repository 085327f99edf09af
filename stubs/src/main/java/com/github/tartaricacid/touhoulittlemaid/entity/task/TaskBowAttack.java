// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.task.TaskBowAttack (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;

import net.minecraft.resources.ResourceLocation;

public class TaskBowAttack implements IMaidTask {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "ranged_attack");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
