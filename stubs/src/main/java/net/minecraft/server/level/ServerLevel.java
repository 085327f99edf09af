// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (only the members this mod calls).
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : players) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    public LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override public Entity get(int id) { return getEntity(id); }
            @Override public Entity get(UUID uuid) { return getEntity(uuid); }
            @Override public Iterable<Entity> getAll() { return new ArrayList<>(entitiesById.values()); }
        };
    }

    public void setDayTime(long time) { levelData.setDayTime(time); }

    /**
     * clearTime and weatherTime are ignored here; the game also stores them as the clear and rain
     * or thunder durations.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
    }

    /** Shows particles to the players; returns how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        System.out.println("[seen] particle " + type + " x" + count + " at " + String.format("%.1f,%.1f,%.1f", x, y, z));
        // Returns every player in the level; the game counts only the players near enough to be
        // sent the particles.
        return players.size();
    }

    /** One tick: time advances, then every entity not riding ticks (riders tick with their vehicle). */
    public void tick(BooleanSupplier hasTimeLeft) {
        levelData.setGameTime(levelData.getGameTime() + 1);
        levelData.setDayTime(levelData.getDayTime() + 1);
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            e.tick();
            tickPassengers(e);
        }
        // The game skips the night once every player has slept long enough, then wakes them.
        List<ServerPlayer> sleepers = players();
        // Here every player must sleep; the game uses the playersSleepingPercentage rule and also
        // resets rain when it skips the night.
        if (!sleepers.isEmpty() && sleepers.stream().allMatch(Player::isSleepingLongEnough)) {
            long time = getDayTime() + 24000L;
            setDayTime(time - time % 24000L);
            for (ServerPlayer p : sleepers) p.stopSleepInBed(false, false);
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : new ArrayList<>(vehicle.getPassengers())) {
            if (p.isRemoved() || p.getVehicle() != vehicle) continue;
            p.setOldPosAndRot();
            p.tickCount++;
            p.rideTick();
            tickPassengers(p);
        }
    }
}
