// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (only the members this mod calls).
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 36 main slots (0-8 the hotbar, `selected` the held one), 4 armour slots and the offhand slot (40). */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    /**
     * Merges into matching stacks, then free slots; the stack shrinks by what fit. True when
     * anything was added (as the game does).
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        Item item = stack.getItem();
        // Only the 36 main slots are searched, from slot 0; the game first tries the selected
        // hotbar slot and then the offhand when either holds a matching stack with room.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        int added = before - stack.getCount();
        if (added > 0 && !player.level().isClientSide()) {
            System.out.println("[seen] item +" + added + " " + item + " to " + player.getScoreboardName());
        }
        return added > 0;
    }

    private List<ItemStack> listFor(int slot) {
        return slot < INVENTORY_SIZE ? items : slot < INVENTORY_SIZE + 4 ? armor : offhand;
    }

    private int indexFor(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < INVENTORY_SIZE + 4 ? slot - INVENTORY_SIZE : slot - SLOT_OFFHAND;
    }

    @Override public int getContainerSize() { return INVENTORY_SIZE + 4 + 1; }

    @Override public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * A slot above 40 throws IndexOutOfBoundsException here; the game's getItem gives
     * ItemStack.EMPTY and its setItem does nothing for such a slot.
     */
    @Override public ItemStack getItem(int slot) { return listFor(slot).get(indexFor(slot)); }
    @Override public void setItem(int slot, ItemStack stack) { listFor(slot).set(indexFor(slot), stack); }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }
}
