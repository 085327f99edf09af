// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition.ConditionalUse (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition;

import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** A model's item-conditional use clips: held item id -> clip name (e.g. "use_mainhand:gohei"). */
public class ConditionalUse {
    private final Map<ResourceLocation, String> byItem = new HashMap<>();

    /** The clip for the item in that hand, or null if no condition matches. */
    public String doTest(IMaid maid, InteractionHand hand) {
        ItemStack stack = maid.asEntity().getItemInHand(hand);
        if (stack.isEmpty()) {
            return null;
        }
        return byItem.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
