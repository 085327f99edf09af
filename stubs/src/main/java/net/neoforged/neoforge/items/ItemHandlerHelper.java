// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper (only the members this mod calls).
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Tops up slots that already hold the same item first, then fills empty slots. Returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) {
            return stack;
        }
        ItemStack remaining = stack;
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                boolean slotEmpty = inventory.getStackInSlot(slot).isEmpty();
                if (slotEmpty == (pass == 1)) {
                    remaining = inventory.insertItem(slot, remaining, simulate);
                    if (remaining.isEmpty()) {
                        return ItemStack.EMPTY;
                    }
                }
            }
        }
        return remaining;
    }
}
