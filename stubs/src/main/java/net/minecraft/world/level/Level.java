// Stand-in for Minecraft's net.minecraft.world.level.Level (only the members this mod calls).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Entities by id and UUID, players, block states (default air), block entities, time and weather
 * (LevelData), light, one biome. A level built from another (a client level mirroring the server
 * one) shares all of these.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dim("overworld");
    public static final ResourceKey<Level> NETHER = dim("the_nether");
    public static final ResourceKey<Level> END = dim("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Map<Integer, Entity> entitiesById;
    protected final Map<UUID, Entity> entitiesByUuid;
    protected final List<Player> players;
    protected final Map<BlockPos, BlockState> blocks;
    protected final Map<BlockPos, BlockEntity> blockEntities;
    protected final LevelData levelData;
    protected final LevelLightEngine lightEngine;
    private final DamageSources damageSources = new DamageSources();
    /** The biome everywhere in this level (stand-in state). */
    public Biome biome = Biome.PLAINS;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.entitiesById = new LinkedHashMap<>();
        this.entitiesByUuid = new HashMap<>();
        this.players = new ArrayList<>();
        this.blocks = new HashMap<>();
        this.blockEntities = new HashMap<>();
        this.levelData = new LevelData();
        this.lightEngine = new LevelLightEngine();
    }

    /** A level that shows the same entities, blocks, time and weather as another. */
    protected Level(Level mirror, boolean isClientSide) {
        this.dimension = mirror.dimension;
        this.isClientSide = isClientSide;
        this.entitiesById = mirror.entitiesById;
        this.entitiesByUuid = mirror.entitiesByUuid;
        this.players = mirror.players;
        this.blocks = mirror.blocks;
        this.blockEntities = mirror.blockEntities;
        this.levelData = mirror.levelData;
        this.lightEngine = mirror.lightEngine;
        this.biome = mirror.biome;
    }

    private static ResourceKey<Level> dim(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    /** Whether this level shows the same entities as the other (a client level mirroring a server level). */
    public boolean mirrors(Level other) { return other != null && entitiesById == other.entitiesById; }

    @Override public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return null; }
    @Override public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return damageSources; }

    // --- entities ---
    /** Adds the entity to this level. */
    public boolean addFreshEntity(Entity entity) {
        // No EntityJoinLevelEvent is posted, unlike on a NeoForge server level, where cancelling
        // that event keeps the entity out.
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        if (entity instanceof Player p) players.add(p);
        return true;
    }

    /** Takes a removed entity out of the maps and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entitiesById.remove(entity.getId()) == null) return;
        entitiesByUuid.remove(entity.getUUID());
        players.remove(entity);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity getEntity(int id) { return entitiesById.get(id); }
    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }
    public List<? extends Player> players() { return players; }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /**
     * Spectators are included; the game's two-argument form filters them out with
     * EntitySelector.NO_SPECTATORS.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    /**
     * Spectators are included here; the game's default filter is EntitySelector.NO_SPECTATORS.
     */
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public Player getNearestPlayer(double x, double y, double z, double maxDist, Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players) {
            double d = p.distanceToSqr(x, y, z);
            if ((maxDist < 0 || d < maxDist * maxDist) && d < bestD && (filter == null || filter.test(p))) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    public Player getNearestPlayer(Entity entity, double maxDist) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDist, p -> p != entity && p.isAlive());
    }

    // --- blocks ---
    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /** Stores the state; a block that makes a block entity gets a new one, a replaced block loses its own. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags are ignored: no neighbour updates, onPlace or onRemove callbacks run, and the
        // result is always true, where the game returns false outside the build height or when
        // nothing changed.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity be = blockEntities.remove(pos);
            if (be != null) be.setRemoved();
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity fresh = eb.newBlockEntity(pos, state);
                if (fresh != null) setBlockEntity(fresh);
            }
        } else {
            BlockEntity be = blockEntities.get(pos);
            if (be != null) be.setBlockState(state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * Always leaves air; the game puts back the position's fluid, so a waterlogged block leaves
     * water.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        // dropBlock and breaker are ignored: no items drop and no break particles or sound come,
        // unlike the game.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (!isClientSide) System.out.println("[seen] block broken " + state.getBlock() + " at " + pos.getX() + "," + pos.getY() + "," + pos.getZ());
        return removeBlock(pos, false);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        blockEntities.put(be.getBlockPos(), be);
    }

    /**
     * These overworld limits apply to every dimension here; the game's nether and end span 0 to
     * 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public int getHeight() { return getMaxBuildHeight() - getMinBuildHeight(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }
    /** Every position inside the build height counts as loaded. */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    /** No non-air block stands above the position. */
    public boolean canSeeSky(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && !e.getValue().isAir()) return false;
        }
        return true;
    }

    // --- time, weather, light, biome ---
    @Override public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    public boolean isRaining() { return levelData.isRaining(); }
    public boolean isThundering() { return levelData.isRaining() && levelData.isThundering(); }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    private boolean hasFixedTime() { return dimension.equals(NETHER) || dimension.equals(END); }

    /** The game's sky darkness (0-11) from the time of day and the weather. */
    public int getSkyDarken() {
        // Computed from the stored day time on every call, ignoring the nether's and end's fixed
        // times, with rain and thunder at full weight; the game caches it each tick and uses
        // gradual weather levels.
        double d = ((double) (levelData.getDayTime() % 24000L) / 24000.0 - 0.25);
        d = d - Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        double timeOfDay = (d * 2.0 + e) / 3.0;
        double bright = 1.0 - Math.min(1.0, Math.max(0.0, Math.cos(timeOfDay * (Math.PI * 2.0)) * 2.0 + 0.5));
        bright = 1.0 - bright;
        if (isRaining()) bright *= 1.0 - 5.0 / 16.0;
        if (isThundering()) bright *= 1.0 - 5.0 / 16.0;
        return (int) ((1.0 - bright) * 11.0);
    }

    public boolean isDay() { return !hasFixedTime() && getSkyDarken() < 4; }
    public boolean isNight() { return !hasFixedTime() && !isDay(); }

    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(biome); }
    public LevelLightEngine getLightEngine() { return lightEngine; }

    // --- what players see and hear (printed on the server side) ---
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only printed, on the server side; nothing is played, and except, source, volume and
        // pitch are unused.
        if (!isClientSide) System.out.println("[seen] sound " + sound.getLocation() + " at " + String.format("%.1f,%.1f,%.1f", x, y, z));
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (!isClientSide) System.out.println("[seen] sound " + sound.getLocation() + " at " + entity);
    }

    /** Block event (e.g. a chest lid opening: id 1, param = viewers). */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        // Only printed; unlike the game, the block state's triggerEvent is never called.
        if (!isClientSide) System.out.println("[seen] block-event " + block + " " + id + "=" + param + " at " + pos.getX() + "," + pos.getY() + "," + pos.getZ());
    }

    /** Vibration listeners are not modelled. */
    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) {}

    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {}
}
