// Stand-in for Minecraft's net.minecraft.world.level.block.CakeBlock (only the members this mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CakeBlock extends Block {
    public static final int MAX_BITES = 6;
    public static final IntegerProperty BITES = BlockStateProperties.BITES;

    public CakeBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BITES, 0));
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return new VoxelShape(new AABB((1 + state.getValue(BITES) * 2) / 16.0, 0, 1 / 16.0, 15 / 16.0, 0.5, 15 / 16.0));
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return eat(level, pos, state, player);
    }

    /** One bite: feeds the player and takes a slice, removing the cake after the last one. */
    protected static InteractionResult eat(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
        // Unlike the game, no eat-cake stat is awarded and no eat or destroy game event is sent.
        if (!player.canEat(false)) return InteractionResult.PASS;
        player.getFoodData().eat(2, 0.1F);
        int bites = state.getValue(BITES);
        if (bites < MAX_BITES) {
            level.setBlock(pos, state.setValue(BITES, bites + 1), UPDATE_ALL);
        } else {
            level.removeBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }

    @Override protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }
}
