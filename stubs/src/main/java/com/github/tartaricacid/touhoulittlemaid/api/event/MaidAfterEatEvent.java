// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.event.MaidAfterEatEvent (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted on the game bus after a maid ate; the stack is the food as it was eaten (count 1). */
public class MaidAfterEatEvent extends Event {
    private final EntityMaid maid;
    private final ItemStack foodAfterEat;

    public MaidAfterEatEvent(EntityMaid maid, ItemStack foodAfterEat) {
        this.maid = maid;
        this.foodAfterEat = foodAfterEat;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public ItemStack getFoodAfterEat() {
        return foodAfterEat;
    }
}
