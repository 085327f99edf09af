// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent (only the members this mod calls).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open", 16));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close", 16));
}
