// Stand-in for Minecraft's net.minecraft.world.entity.Entity (only the members this mod calls).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Id, UUID, position, rotation, motion, level, persistent data, removal, riding. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    protected float bbWidth = 0.6F, bbHeight = 1.8F;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public boolean noPhysics;
    public float fallDistance;
    public boolean hasImpulse;
    public int tickCount;
    protected boolean onGround;
    protected final RandomSource random = RandomSource.create();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private Component customName;
    private boolean shiftKeyDown, sprinting, swimming, silent;

    protected Entity(Level level) { this.level = level; }

    // --- identity ---
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    /** The client level while the client runs (its tick, its input, its packets): an entity of the level it mirrors shows it. */
    public static Level clientView;

    /**
     * The game returns the entity's own level; here a set client view replaces the level it
     * mirrors.
     */
    public Level level() { return clientView != null && clientView.mirrors(level) ? clientView : level; }
    public void setLevel(Level level) { this.level = level; }

    /** NeoForge's per-entity data tag. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getName() { return customName != null ? customName : Component.literal(getClass().getSimpleName()); }
    public Component getDisplayName() { return getName(); }

    // --- position, rotation, motion ---
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /** Remembers this tick's start position and rotation (the level calls it before each tick). */
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); hasImpulse = true; }

    /** On ground when the block just under the feet has a collision box. */
    public boolean onGround() {
        // The game reads a flag set while moving; here the block just below the feet decides, and
        // the flag can only add to that.
        if (level == null) return onGround;
        BlockPos below = BlockPos.containing(getX(), getY() - 1.0E-3, getZ());
        return onGround || !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    // --- size and view ---
    public float getBbWidth() { return bbWidth; }
    public float getBbHeight() { return bbHeight; }
    public float getEyeHeight() { return bbHeight * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    /**
     * The partial tick is ignored, whereas the game blends the previous and current positions.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public AABB getBoundingBox() {
        double w = bbWidth / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + bbHeight, getZ() + w);
    }

    /**
     * The partial tick is ignored; the game blends old and new rotation below a partial tick of 1.
     */
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double f = xRot * (Math.PI / 180.0), g = -yRot * (Math.PI / 180.0);
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    // --- flags ---
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    /**
     * The game checks for the crouching pose; here only the shift flag counts.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isSwimming() { return swimming; }
    public boolean isVisuallySwimming() { return swimming; }

    /**
     * Only the fluid in the block at the feet counts, unlike the game, which tracks contact across
     * the whole bounding box.
     */
    public boolean isInWater() { return level != null && level.getFluidState(blockPosition()).is(FluidTags.WATER); }
    public boolean isInLava() { return level != null && level.getFluidState(blockPosition()).is(FluidTags.LAVA); }
    public boolean isInWaterOrRain() { return isInWater() || level != null && level.isRainingAt(blockPosition()); }

    /** The eye point lies inside the collision box of the block there. */
    public boolean isInWall() {
        if (level == null) return false;
        Vec3 eye = getEyePosition();
        BlockPos pos = BlockPos.containing(eye.x, eye.y, eye.z);
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getCollisionShape(level, pos);
        return !shape.isEmpty() && state.isSolid()
                && shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()).contains(eye);
    }

    // --- life ---
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) level.removeEntity(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }

    /** One game tick (the level counts tickCount before calling this). */
    public void tick() { baseTick(); }

    /** A player's right-click on this entity, after the game's interact event. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void baseTick() {
        // Only the below-world removal happens here; the game's baseTick also handles fire, fluids
        // and portals.
        if (getY() < level.getMinBuildHeight() - 64) discard();
    }

    // --- riding ---
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        // The game also checks whether the vehicle accepts the rider and posts NeoForge's mount
        // event; force is ignored here.
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    /** A passenger sits at the top of its vehicle. */
    public void positionRider(Entity passenger) { passenger.setPos(getX(), getY() + getBbHeight(), getZ()); }

    /** The tick a passenger gets from its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }

    // --- what others see ---
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, this, sound, getSoundSource(), volume, pitch);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void sendSystemMessage(Component message) {}

    @Override public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }
    }
}
