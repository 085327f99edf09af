// Stand-in for NeoForge's net.neoforged.neoforge.items.wrapper.CombinedInvWrapper (only the members this mod calls).
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Several handlers seen as one: slot numbers run through the first handler, then the next, and so on. */
public class CombinedInvWrapper implements IItemHandlerModifiable {
    protected final IItemHandlerModifiable[] itemHandler;

    public CombinedInvWrapper(IItemHandlerModifiable... itemHandler) {
        this.itemHandler = itemHandler;
    }

    @Override
    public int getSlots() {
        int slots = 0;
        for (IItemHandlerModifiable handler : itemHandler) {
            slots += handler.getSlots();
        }
        return slots;
    }

    /** The handler holding a slot and the slot's number inside it (local() gives null out of range). */
    private record Local(IItemHandlerModifiable handler, int slot) {
    }

    private Local local(int slot) {
        if (slot >= 0) {
            for (IItemHandlerModifiable handler : itemHandler) {
                if (slot < handler.getSlots()) {
                    return new Local(handler, slot);
                }
                slot -= handler.getSlots();
            }
        }
        return null;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        Local l = local(slot);
        return l == null ? ItemStack.EMPTY : l.handler().getStackInSlot(l.slot());
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        Local l = local(slot);
        if (l != null) {
            l.handler().setStackInSlot(l.slot(), stack);
        }
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        Local l = local(slot);
        return l == null ? stack : l.handler().insertItem(l.slot(), stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        Local l = local(slot);
        return l == null ? ItemStack.EMPTY : l.handler().extractItem(l.slot(), amount, simulate);
    }
}
