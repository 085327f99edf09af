// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus when a player right-clicks a maid; cancelling stops the maid's own interaction. */
public class InteractMaidEvent extends Event implements ICancellableEvent {
    private final EntityMaid maid;
    private final Player player;
    private final ItemStack stack;

    public InteractMaidEvent(EntityMaid maid, Player player, ItemStack stack) {
        this.maid = maid;
        this.player = player;
        this.stack = stack;
    }

    public EntityMaid getMaid() {
        return maid;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getStack() {
        return stack;
    }
}
