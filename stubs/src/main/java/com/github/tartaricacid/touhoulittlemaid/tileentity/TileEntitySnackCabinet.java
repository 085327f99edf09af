// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntitySnackCabinet (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.tileentity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A snack cabinet: 27 item slots. */
public class TileEntitySnackCabinet extends BlockEntity {
    public static final BlockEntityType<TileEntitySnackCabinet> TYPE = BlockEntityType.Builder.of(TileEntitySnackCabinet::new).build(null);

    private final List<ItemStack> items = new ArrayList<>();

    public TileEntitySnackCabinet(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
        for (int i = 0; i < 27; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    /** Splits up to count items off the slot and returns them. */
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) {
            items.set(slot, ItemStack.EMPTY);
        }
        return taken;
    }
}
