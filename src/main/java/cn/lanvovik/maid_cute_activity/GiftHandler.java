/*
 * Runs a per-maid gift event on the server, with state kept in two static maps keyed by maid UUID:
 * STATES holds the live entry and COOLDOWN holds the game tick before which no new event may be
 * scheduled. scheduleAfterNightRaid adds a waiting entry, and onMaidTick later calls startGift,
 * which parks the maid's task and home mode, puts a rolled gift in her main hand and broadcasts a
 * line. After that, manageGift walks her to the owner on every tick. The owner's interaction hands
 * over the gift, while damage, riding, a leash, an empty hand, owner loss or logout end the event
 * through endGift, which restores what startGift saved. The saved task and home mode are also
 * written to her persistent data, so a maid loaded again without an entry gets them back.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Gift behavior after a night raid.
 *
 * <p>Once scheduled, the maid waits a short while and then walks to her owner holding a gift in her
 * main hand. The owner takes the gift by interacting with her. The gift amount depends on the
 * maid's favorability level:
 *
 * <ul>
 *   <li>Level 0: 0-5 items (0 means no gift).</li>
 *   <li>Level 1: 6-10 items.</li>
 *   <li>Level 2: 11-15 items.</li>
 *   <li>Higher levels: 16-20 items.</li>
 * </ul>
 *
 * <p>The amount is capped at the chosen item's max stack size.
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class GiftHandler {
    /**
     * Animation id synced to clients while she holds the gift; clearGiftAnimation resets to 0 only
     * while the maid still shows this id.
     */
    public static final int GIFT_ANIM_ID = 216;

    /**
     * An entry starts in PHASE_WAIT until triggerTick and switches to PHASE_GIFT inside startGift.
     */
    private static final int PHASE_WAIT = 0;
    private static final int PHASE_GIFT = 1;

    /**
     * At the standard 20 ticks per second, 160 ticks is an 8 second wait.
     */
    private static final long WAIT_TICKS = 160L;
    private static final double OWNER_RANGE = 24.0D;
    /**
     * Ranges are kept squared to match distanceToSqr: 24 blocks becomes 576.
     */
    private static final double OWNER_RANGE_SQ = OWNER_RANGE * OWNER_RANGE;
    /**
     * A squared 4.0 means she stops within 2 blocks of the owner, measured horizontally by
     * manageGift.
     */
    private static final double KEEP_DIST_SQ = 4.0D;
    private static final double WALK_SPEED = 0.6D;
    private static final int PINK_COLOR = 0xFF69B4;
    /**
     * 400 squared, so the chat line reaches players within 20 blocks.
     */
    private static final double CHAT_RANGE_SQ = 20.0D * 20.0D;
    /**
     * What startGift swapped out is also saved with the maid, since an unload or dimension change
     * saves or copies her before the entry is dropped.
     */
    private static final String SAVED_HOME_KEY = "maid_cute_activity:gift_saved_home";
    private static final String SAVED_TASK_KEY = "maid_cute_activity:gift_saved_task";

    /**
     * Only picks the chat line; gift rolls use the maid's own random source.
     */
    private static final Random RANDOM = new Random();
    private static final String[] GIFT_LINES = {
            "主人，一直以来谢谢你，这是我给你的一点心意",
            "一直以来谢谢主人对我的照顾，这是人家的一点心意，请收下吧～"
    };

    /**
     * At most one entry per maid; a second schedule is ignored while one exists.
     */
    private static final Map<UUID, GiftState> STATES = new HashMap<>();
    /**
     * Written only by startGift, so an event that ends while still waiting sets no cooldown.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    private GiftHandler() {
    }

    /**
     * A waiting entry counts as inactive here; only the gift phase returns true, and clients
     * always get false.
     */
    public static boolean isGiftActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return false;
        GiftState state = STATES.get(maid.getUUID());
        return state != null && state.phase == PHASE_GIFT;
    }

    /**
     * Ends either phase as not picked up, so task and home mode are put back.
     */
    public static void cancelGift(EntityMaid maid) {
        if (maid == null) {
            return;
        }
        GiftState state = STATES.get(maid.getUUID());
        if (state != null) {
            endGift(maid, state, false);
        }
    }

    /**
     * Does nothing unless the maid is alive on a server level, the owner shares that level and is
     * within 24 blocks, no cooldown is running and no entry exists. Example: scheduled at tick
     * 1000, the gift starts at tick 1160 at the earliest.
     */
    public static void scheduleAfterNightRaid(EntityMaid maid, ServerPlayer owner) {
        if (maid == null || owner == null || !maid.isAlive()) return;
        if (!(maid.level() instanceof ServerLevel level)) return;
        if (owner.level() != level) return;
        if (maid.distanceToSqr(owner) > OWNER_RANGE_SQ) return;

        UUID maidId = maid.getUUID();
        long now = level.getGameTime();
        Long cooldownEnd = COOLDOWN.get(maidId);
        if (cooldownEnd != null && now < cooldownEnd) return;
        if (STATES.containsKey(maidId)) return;

        GiftState state = new GiftState();
        state.phase = PHASE_WAIT;
        state.ownerUuid = owner.getUUID();
        state.triggerTick = now + WAIT_TICKS;
        state.startTick = now;
        STATES.put(maidId, state);
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        // Runs every 200 ticks, inside each maid's tick that falls on such a time. A cooldown
        // entry is dropped once expired and when no online player has that UUID.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            COOLDOWN.entrySet().removeIf(e -> gameTime >= e.getValue()
                    && level.getServer().getPlayerList().getPlayer(e.getKey()) == null);
        }

        GiftState state = STATES.get(maid.getUUID());
        if (state == null) {
            // Loaded again without her entry: put back what startGift saved with her.
            if (maid.getPersistentData().contains(SAVED_HOME_KEY)) restoreTask(maid, savedState(maid));
            return;
        }

        // A dead maid still ticking ends the event and restores her task.
        if (!maid.isAlive()) {
            endGift(maid, state, false);
            return;
        }

        // The owner must be online, alive and in the maid's level, otherwise the event ends.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerUuid);
        if (owner == null || !owner.isAlive() || owner.level() != level) {
            endGift(maid, state, false);
            return;
        }

        if (state.phase == PHASE_WAIT) {
            if (gameTime < state.triggerTick) return;
            // The range is checked again at trigger time; a distant owner cancels the event rather
            // than delaying it.
            if (maid.distanceToSqr(owner) > OWNER_RANGE_SQ) {
                endGift(maid, state, false);
                return;
            }
            startGift(maid, state, owner, gameTime);
            return;
        }

        manageGift(maid, state, owner, gameTime);
    }

    private static void startGift(EntityMaid maid, GiftState state, ServerPlayer owner, long gameTime) {
        // Other activities are stopped first, so nothing steers her away from the owner during the
        // gift.
        SlapHandler.interruptOtherEvents(maid);
        maid.getNavigation().stop();
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        maid.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        maid.setTarget(null);
        if (maid.isSleeping()) maid.stopSleeping();
        if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) MaidsitHandler.leaveMaidsit(maid);
        maid.setSprinting(false);
        maid.setDeltaMovement(Vec3.ZERO);

        // Home mode is read before it is disabled; hadHomeMode tells restoreTask there is a value
        // to put back.
        state.savedHomeMode = maid.isHomeModeEnable();
        state.hadHomeMode = true;
        maid.setHomeModeEnable(false);

        IMaidTask current = maid.getTask();
        // An idle task is not saved, so savedTask stays null and restoreTask leaves her task as it
        // is.
        if (current != null && !(current instanceof TaskIdle)) {
            state.savedTask = current;
            maid.setTask(TaskManager.getIdleTask());
            maid.getPersistentData().putString(SAVED_TASK_KEY, current.getUid().toString());
        }
        // The home key is always written and marks, for onMaidTick, that a restore is pending
        // after a reload.
        maid.getPersistentData().putBoolean(SAVED_HOME_KEY, state.savedHomeMode);

        ItemStack main = maid.getMainHandItem();
        // The held item is moved to her backpack, and whatever does not fit is dropped, so the
        // main hand is free for the gift.
        if (!main.isEmpty()) {
            ItemStack toStore = main.copy();
            maid.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(maid.getAvailableBackpackInv(), toStore, false);
            if (!remainder.isEmpty()) maid.spawnAtLocation(remainder, 0);
        }

        // At favorability level 0 this can be an empty stack; manageGift then sees the empty hand
        // and ends the event on the next tick.
        ItemStack gift = chooseGift(maid);
        maid.setItemSlot(EquipmentSlot.MAINHAND, gift);
        state.giftId = BuiltInRegistries.ITEM.getKey(gift.getItem()).toString();

        state.phase = PHASE_GIFT;
        state.startTick = gameTime;
        setMaidAnimation(maid, GIFT_ANIM_ID);
        String line = GIFT_LINES[RANDOM.nextInt(GIFT_LINES.length)];
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(Component.literal(line).withColor(PINK_COLOR)));
        MaidChatMessage.broadcast(maid, Component.literal(line), CHAT_RANGE_SQ);
        // The cooldown is set from seconds in the config: 300 seconds gives gameTime plus 6000
        // ticks.
        COOLDOWN.put(maid.getUUID(), gameTime + ModConfig.CONFIG.giftEventCooldownSeconds.get() * 20L);
    }

    private static void manageGift(EntityMaid maid, GiftState state, ServerPlayer owner, long gameTime) {
        if (maid.isPassenger() || maid.isLeashed()) {
            endGift(maid, state, false);
            return;
        }
        // An empty hand ends the event, whether the roll gave nothing or the item left her hand
        // some other way.
        if (maid.getMainHandItem().isEmpty()) {
            endGift(maid, state, false);
            return;
        }

        maid.setTarget(null);
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        maid.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        faceOwner(maid, owner);

        // Uses her own Y for the owner point, so height differences do not keep her walking.
        double distSq = maid.distanceToSqr(owner.getX(), maid.getY(), owner.getZ());
        if (distSq > KEEP_DIST_SQ) {
            MaidDoorHelper.openBlockingDoorOrGate(maid);
            MaidDoorHelper.closePassedDoors(maid);
            // A new path is requested only when there is none or it is finished, so the route is
            // not rebuilt every tick.
            if (maid.getNavigation().getPath() == null || maid.getNavigation().getPath().isDone()) {
                maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), WALK_SPEED);
            }
        } else {
            maid.getNavigation().stop();
        }
        maid.setSprinting(false);
        // Sends the gift animation again if something replaced it.
        if (maid.animationId != GIFT_ANIM_ID) {
            setMaidAnimation(maid, GIFT_ANIM_ID);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the recorded owner, and only in the gift phase, gets this handling; the event is
        // canceled so the maid's normal interaction does not run.
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        GiftState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_GIFT) return;
        if (!state.ownerUuid.equals(player.getUUID())) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        ItemStack gift = maid.getMainHandItem();
        if (!gift.isEmpty()) {
            ItemStack toGive = gift.copy();
            maid.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // When add returns false, whatever is left in toGive is dropped at the player.
            ItemStack remainder = player.getInventory().add(toGive) ? ItemStack.EMPTY : toGive;
            if (!remainder.isEmpty()) {
                player.drop(remainder, false);
            }
        }

        endGift(maid, state, true);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        GiftState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_GIFT) return;
        endGift(maid, state, false);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        GiftState state = STATES.get(maid.getUUID());
        // Drops the entry without calling restoreTask.
        if (state != null) STATES.remove(maid.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Iterates over a copy because endGift removes entries from STATES. The maid is looked up
        // only in the player's current level; an entry whose maid isn't found there is simply
        // removed.
        for (Map.Entry<UUID, GiftState> e : new HashMap<>(STATES).entrySet()) {
            if (!e.getValue().ownerUuid.equals(player.getUUID())) continue;
            if (level.getEntity(e.getKey()) instanceof EntityMaid maid) {
                endGift(maid, e.getValue(), false);
            } else {
                STATES.remove(e.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        GiftState state = STATES.get(maid.getUUID());
        if (state == null) return;
        // Leaving the level restores task and home mode, then drops the entry.
        restoreTask(maid, state);
        STATES.remove(maid.getUUID());
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
    }

    private static void endGift(EntityMaid maid, GiftState state, boolean pickedUp) {
        // The entry is removed first, so later ticks and events no longer see this maid as
        // gifting; pickedUp only adds the velocity reset.
        STATES.remove(maid.getUUID());
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
        clearGiftAnimation(maid);
        restoreTask(maid, state);
        if (pickedUp) {
            maid.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Both flags are cleared once applied, so a second call with the same state does not reapply
     * anything. The persistent keys are removed on every call.
     */
    private static void restoreTask(EntityMaid maid, GiftState state) {
        if (state.hadHomeMode) {
            maid.setHomeModeEnable(state.savedHomeMode);
            state.hadHomeMode = false;
        }
        if (state.savedTask != null) {
            maid.setTask(state.savedTask);
            state.savedTask = null;
        }
        maid.getPersistentData().remove(SAVED_HOME_KEY);
        maid.getPersistentData().remove(SAVED_TASK_KEY);
    }

    /**
     * Rebuilds a state from persistent data after a reload. If the task id fails to parse or names
     * no known task, only home mode is restored.
     */
    private static GiftState savedState(EntityMaid maid) {
        GiftState state = new GiftState();
        state.hadHomeMode = true;
        state.savedHomeMode = maid.getPersistentData().getBoolean(SAVED_HOME_KEY);
        ResourceLocation taskUid = ResourceLocation.tryParse(maid.getPersistentData().getString(SAVED_TASK_KEY));
        if (taskUid != null) state.savedTask = TaskManager.findTask(taskUid).orElse(null);
        return state;
    }

    private static ItemStack chooseGift(EntityMaid maid) {
        // Scans the whole item registry on each call, skipping empty stacks, block items and
        // anything that stacks to 1.
        List<Item> foods = new ArrayList<>();
        List<Item> minerals = new ArrayList<>();

        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = new ItemStack(item);
            if (stack.isEmpty() || item instanceof BlockItem || stack.getMaxStackSize() <= 1) {
                continue;
            }

            // Mineral checks come first, so an item that is both a mineral and a food goes only to
            // minerals.
            if (stack.is(Tags.Items.INGOTS) || stack.is(Tags.Items.GEMS) || stack.is(Tags.Items.RAW_MATERIALS)
                    || item == Items.COAL || item == Items.REDSTONE || item == Items.LAPIS_LAZULI
                    || item == Items.QUARTZ || item == Items.DIAMOND || item == Items.EMERALD
                    || item == Items.NETHERITE_INGOT || item == Items.GOLD_INGOT) {
                minerals.add(item);
                continue;
            }

            FoodProperties food = stack.getFoodProperties(maid);
            if (food != null) {
                boolean safe = true;
                // A food is kept only if every effect it can apply is beneficial; a food with no
                // effects counts as safe.
                for (FoodProperties.PossibleEffect possible : food.effects()) {
                    if (!possible.effect().getEffect().value().isBeneficial()) {
                        safe = false;
                        break;
                    }
                }
                if (safe) {
                    foods.add(item);
                }
            }
        }

        // Maps level to an inclusive range. Example: level 2 gives 11 + nextInt(5), which is 11 to
        // 15.
        int level = Math.max(0, maid.getFavorabilityManager().getLevel());
        int min;
        int max;
        if (level <= 0) {
            min = 0;
            max = 5;
        } else if (level == 1) {
            min = 6;
            max = 10;
        } else if (level == 2) {
            min = 11;
            max = 15;
        } else {
            min = 16;
            max = 20;
        }

        int count = min + maid.getRandom().nextInt(max - min + 1);
        // Only level 0 can roll 0, a 1 in 6 chance, which means no gift.
        if (count <= 0) {
            return ItemStack.EMPTY;
        }

        // A coin flip picks a pool; if it is empty the other one is used, and bread is the
        // fallback when both are empty.
        List<Item> pool = maid.getRandom().nextBoolean() ? foods : minerals;
        if (pool.isEmpty()) {
            pool = foods.isEmpty() ? minerals : foods;
        }
        if (pool.isEmpty()) {
            return new ItemStack(Items.BREAD, count);
        }

        Item chosen = pool.get(maid.getRandom().nextInt(pool.size()));
        // Example: 18 rolled for an item that stacks to 16 yields 16.
        count = Math.min(count, new ItemStack(chosen).getMaxStackSize());
        return new ItemStack(chosen, count);
    }

    private static void faceOwner(EntityMaid maid, ServerPlayer owner) {
        double dx = owner.getX() - maid.getX();
        double dz = owner.getZ() - maid.getZ();
        // Converts the atan2 angle to Minecraft yaw, where 0 faces +Z. Example: an owner due +Z
        // gives dx 0 and dz 1, so atan2 is 90 degrees and the yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        maid.setYRot(yaw);
        maid.yBodyRot = yaw;
        maid.yHeadRot = yaw;
        maid.getLookControl().setLookAt(owner);
    }
    
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        // Set the animation on the server copy and sync it to nearby clients.
        maid.animationId = animId;
        // The wall-clock time goes with the id so clients can time the animation.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void clearGiftAnimation(EntityMaid maid) {
        // Leaves any other animation set meanwhile untouched.
        if (maid.animationId == GIFT_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * Mutable per-maid record held in STATES; hadHomeMode and a non-null savedTask mark values
     * still owed to the maid.
     */
    private static final class GiftState {
        int phase = PHASE_WAIT;
        UUID ownerUuid;
        long startTick;
        long triggerTick;
        String giftId;
        IMaidTask savedTask;
        boolean savedHomeMode = false;
        boolean hadHomeMode = false;
    }
}
