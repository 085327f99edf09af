// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.block.decoration.TableBlock (only the members this mod calls).
package com.github.ysbbbbbb.kaleidoscopecookery.block.decoration;

import net.minecraft.world.level.block.Block;

/** A table; its items live in a TableBlockEntity at the same position. */
public class TableBlock extends Block {
    public TableBlock(Properties properties) {
        super(properties);
    }
}
