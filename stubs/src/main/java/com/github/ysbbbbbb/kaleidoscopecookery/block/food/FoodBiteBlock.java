// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.block.food.FoodBiteBlock (only the members this mod calls).
package com.github.ysbbbbbb.kaleidoscopecookery.block.food;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A placed dish eaten bite by bite: its "bites" state goes 0..maxBites. */
public class FoodBiteBlock extends HorizontalDirectionalBlock {
    private final int maxBites;
    private final IntegerProperty bites;

    public FoodBiteBlock(Properties properties, int maxBites) {
        super(properties);
        this.maxBites = maxBites;
        this.bites = IntegerProperty.create("bites", 0, maxBites);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(this.bites, 0));
    }

    public IntegerProperty getBites() {
        return bites;
    }

    public int getMaxBites() {
        return maxBites;
    }
}
