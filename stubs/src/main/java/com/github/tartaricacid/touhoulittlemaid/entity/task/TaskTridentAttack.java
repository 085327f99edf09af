// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.task.TaskTridentAttack (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;

import net.minecraft.resources.ResourceLocation;

public class TaskTridentAttack implements IMaidTask {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "trident_attack");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
