// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock (only the members this mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BarrelBlock extends Block implements EntityBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public BarrelBlock(Properties properties) {
        super(properties);
        // The game's barrel also carries a FACING property; this stub sets only OPEN.
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BarrelBlockEntity(pos, state); }
}
