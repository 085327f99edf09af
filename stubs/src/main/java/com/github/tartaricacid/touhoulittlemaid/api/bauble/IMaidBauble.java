// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.bauble;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.item.ItemStack;

/** Behaviour of an item worn in a maid's bauble slots; every hook does nothing by default. */
public interface IMaidBauble {
    default void onTick(EntityMaid maid, ItemStack baubleItem) {
    }
}
