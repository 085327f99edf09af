// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.task.meal.IMaidMeal (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.task.meal;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** A way a maid can eat a stack held in a hand. */
public interface IMaidMeal {
    boolean canMaidEat(EntityMaid maid, ItemStack stack, InteractionHand hand);

    void onMaidEat(EntityMaid maid, ItemStack stack, InteractionHand hand);
}
