// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext (only what placing a held block needs).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Where and by whom a held block is being placed. */
public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final BlockPos clickedPos;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, BlockPos clickedPos) {
        this.level = level; this.player = player; this.hand = hand; this.clickedPos = clickedPos;
    }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public BlockPos getClickedPos() { return clickedPos; }
    public ItemStack getItemInHand() { return player.getItemInHand(hand); }
    /** The way the player faces. */
    public Direction getHorizontalDirection() { return Direction.fromYRot(player.getYRot()); }
}
