// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (only the members this mod calls).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Health, attributes, effects, equipment, hurt/death (posting NeoForge's events), sleeping, item use (counted down, then finished). */
public abstract class LivingEntity extends Entity {
    private static final ResourceLocation SPRINTING_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "sprinting");

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain = new Brain<>();
    private float health;
    protected boolean dead;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected Player lastHurtByPlayer;
    protected ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private Optional<BlockPos> sleepingPos = Optional.empty();

    protected LivingEntity(Level level) {
        super(level);
        // Only these four attributes exist here, so asking for any other gives null; the game sets
        // up a much larger default set.
        for (Holder<Attribute> a : java.util.List.of(Attributes.MAX_HEALTH, Attributes.MOVEMENT_SPEED,
                Attributes.ATTACK_DAMAGE, Attributes.KNOCKBACK_RESISTANCE)) {
            attributes.put(a, new AttributeInstance(a, this::onAttributeUpdated));
        }
        this.health = getMaxHealth();
    }

    // --- attributes ---
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.get(attribute).getValue(); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.get(attribute).getBaseValue(); }

    /** Lowering max health pulls health down with it, as the game does. */
    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    // --- health ---
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0.0F, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    /**
     * Server only. Posts LivingDamageEvent.Pre (which may change the damage), lowers health, posts
     * LivingDamageEvent.Post, knocks back away from the attacker, and dies at 0 health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, there is no invulnerability window after a hit and no armour or shield
        // step, so each call deals its damage.
        if (level().isClientSide() || isRemoved() || isDeadOrDying()) return false;
        if (isSleeping()) stopSleeping();
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (attacker instanceof Player player) lastHurtByPlayer = player;
        hurtDuration = 10;
        hurtTime = hurtDuration;
        actuallyHurt(source, amount);
        Entity direct = source.getDirectEntity();
        if (direct != null) knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null) amount = Math.max(amount * (1.0F - (resistance.getAmplifier() + 1) * 0.2F), 0.0F);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        float damage = pre.getNewDamage();
        if (damage <= 0.0F) return;
        setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage));
    }

    /** Posts LivingDeathEvent; if nobody cancels it, the entity is dead (removed 20 ticks later). */
    public void die(DamageSource source) {
        // Unlike the game, nothing is dropped and no death pose or kill credit follows; only the
        // dead flag is set.
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (isSleeping()) stopSleeping();
    }

    /** Posts LivingKnockBackEvent (cancellable), then pushes away from (x, z). */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 v = getDeltaMovement();
        Vec3 d = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - d.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - d.z);
    }

    // --- effects ---
    public boolean addEffect(MobEffectInstance effect) {
        // The game also posts NeoForge's effect events and checks whether the entity can take the
        // effect; neither happens here.
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
    }

    // --- equipment ---
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(InteractionHand hand) {
        // This always restarts the swing, where the game ignores a new swing during the first half
        // of one already running.
        swinging = true;
        swingTime = -1;
        swingingArm = hand;
        // The game sends an animation packet here instead of printing.
        if (!level().isClientSide()) System.out.println("[seen] swing " + hand + " " + this);
    }

    // --- item use ---
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getItem().getUseDuration(stack, this);
            usedItemHand = hand;
        }
    }

    /** The use ran its time (server): the item finishes (food is eaten), then the use ends. */
    protected void completeUsingItem() {
        useItem.getItem().finishUsingItem(useItem, level(), this);
        stopUsingItem();
    }

    /** Eats one of the stack: the eating sound, the food's effects by their chance, one item used up. */
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        playSound(SoundEvents.GENERIC_EAT, 1.0F, 1.0F);
        for (FoodProperties.PossibleEffect e : food.effects()) {
            if (random.nextFloat() < e.probability()) addEffect(new MobEffectInstance(e.effect()));
        }
        stack.shrink(1);
        return stack;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; }

    // --- sleeping ---
    public Optional<BlockPos> getSleepingPos() { return sleepingPos; }
    public void setSleepingPos(BlockPos pos) { sleepingPos = Optional.of(pos); }
    public void clearSleepingPos() { sleepingPos = Optional.empty(); }
    public boolean isSleeping() { return sleepingPos.isPresent(); }

    /** Lies down on the bed at pos (marking it occupied). */
    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, true), 3);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Gets up, freeing the bed and standing on top of it. */
    public void stopSleeping() {
        sleepingPos.ifPresent(pos -> {
            BlockState state = level().getBlockState(pos);
            if (state.getBlock() instanceof BedBlock) level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, false), 3);
            // The game looks for a free standing spot next to the bed; here the sleeper always
            // stands on top of it.
            setPos(pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5);
        });
        clearSleepingPos();
    }

    // --- misc ---
    public Brain<?> getBrain() { return brain; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }

    /** Sprinting adds the game's +30% speed modifier. */
    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        speed.removeModifier(SPRINTING_MODIFIER_ID);
        if (sprinting) {
            speed.addTransientModifier(new AttributeModifier(SPRINTING_MODIFIER_ID, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** No block with a collision box lies on the straight line between the two eyes. */
    public boolean hasLineOfSight(Entity target) {
        if (target.level() != level()) return false;
        Vec3 from = getEyePosition(), to = target.getEyePosition();
        if (from.distanceTo(to) > 128.0) return false;
        // Four points per block are tested against each block's whole collision bounds, so a
        // partial shape blocks more than the game's exact ray clip.
        int steps = (int) Math.ceil(from.distanceTo(to) * 4);
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(to.subtract(from).scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            var shape = level().getBlockState(pos).getCollisionShape(level(), pos);
            if (!shape.isEmpty() && shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()).contains(p)) return false;
        }
        return true;
    }

    @Override
    public void tick() {
        yHeadRotO = yHeadRot;
        super.tick();
        if (isUsingItem() && !level().isClientSide() && --useItemRemaining <= 0) completeUsingItem();
        aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && isInWall()) hurt(damageSources().inWall(), 1.0F);
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
    }

    /** Runs the AI (server side) and applies motion, which fades each tick (no gravity is simulated). */
    public void aiStep() {
        if (!level().isClientSide() && !isDeadOrDying()) serverAiStep();
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() > 1.0E-7) {
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            setDeltaMovement(v.scale(0.6));
        } else {
            setDeltaMovement(Vec3.ZERO);
        }
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
    }

    protected void serverAiStep() {}
}
