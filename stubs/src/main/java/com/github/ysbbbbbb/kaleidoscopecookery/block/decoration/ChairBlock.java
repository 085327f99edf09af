// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.block.decoration.ChairBlock (only the members this mod calls).
package com.github.ysbbbbbb.kaleidoscopecookery.block.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

/** A chair facing one horizontal direction; sitting is done with a SitEntity. */
public class ChairBlock extends HorizontalDirectionalBlock {
    public ChairBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }
}
