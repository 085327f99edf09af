// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler (only the members this mod calls).
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory of numbered slots. insert/extract return what is left over / what was taken. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);
}
