// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (only the members this mod calls).
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The overworld, nether and end, the player list and the tick count. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public MinecraftServer() {
        for (ResourceKey<Level> dim : new ResourceKey[]{Level.OVERWORLD, Level.NETHER, Level.END}) {
            levels.put(dim, new ServerLevel(this, dim));
        }
    }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dim) { return levels.get(dim); }
    public PlayerList getPlayerList() { return playerList; }

    /** One server tick: every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
    }
}
