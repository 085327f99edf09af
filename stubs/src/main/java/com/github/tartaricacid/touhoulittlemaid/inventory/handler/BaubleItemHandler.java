// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.inventory.handler.BaubleItemHandler (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.inventory.handler;

import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** A maid's bauble slots. */
public class BaubleItemHandler extends ItemStackHandler {
    public BaubleItemHandler(int size) {
        super(size);
    }

    /** Only items bound as baubles go into these slots. */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return BaubleManager.getBauble(stack) == null ? stack : super.insertItem(slot, stack, simulate);
    }

    public boolean containsItem(Item item) {
        for (int i = 0; i < getSlots(); i++) {
            if (getStackInSlot(i).is(item)) {
                return true;
            }
        }
        return false;
    }
}
