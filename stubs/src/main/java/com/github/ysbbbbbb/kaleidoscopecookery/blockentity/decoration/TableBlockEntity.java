// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.blockentity.decoration.TableBlockEntity (only the members this mod calls).
package com.github.ysbbbbbb.kaleidoscopecookery.blockentity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The items placed on a table (4 slots). */
public class TableBlockEntity extends BlockEntity {
    public static final BlockEntityType<TableBlockEntity> TYPE = BlockEntityType.Builder.of(TableBlockEntity::new).build(null);

    private final ItemStackHandler items = new ItemStackHandler(4);

    public TableBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public ItemStackHandler getItems() {
        return items;
    }

    /** Marks the table changed after its items were edited. */
    public void refresh() {
        setChanged();
    }
}
