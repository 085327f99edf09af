// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (only the members this mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().noCollission()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollission()));
    public static final Block CAKE = register("cake", new CakeBlock(Properties.of().strength(0.5F)));
    public static final Block CACTUS = register("cactus", shaped(new AABB(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0), Properties.of().strength(0.4F)));
    /**
     * Magma, berry bush and wither rose are plain blocks here, without the game's effects: magma
     * hurts entities standing on it, bushes hurt those moving through, roses wither those inside.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5F)));
    /**
     * Both campfires and both fires are plain blocks here, with none of the game's lit, age or
     * burning behaviour.
     */
    public static final Block CAMPFIRE = register("campfire", shaped(new AABB(0, 0, 0, 1, 7 / 16.0, 1), Properties.of().strength(2.0F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", shaped(new AABB(0, 0, 0, 1, 7 / 16.0, 1), Properties.of().strength(2.0F)));
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollission().instabreak()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().noCollission().instabreak()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().noCollission()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Properties.of().noCollission().instabreak()));
    public static final Block RED_BED = register("red_bed", new BedBlock(DyeColor.RED, Properties.of().strength(0.2F).noOcclusion()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().strength(3.0F).noOcclusion()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(Properties.of().strength(2.0F, 3.0F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().strength(2.5F)));

    static {
        // Block items need the blocks above, so the items load after them.
        net.minecraft.world.item.Items.bootstrap();
    }

    /** Loading this class registers the constants above. */
    public static void bootstrap() {}

    private static Block shaped(AABB box, Properties properties) {
        VoxelShape shape = new VoxelShape(box);
        return new Block(properties) {
            @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return shape; }
        };
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
