// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandlerModifiable (only the members this mod calls).
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
