/*
 * Tracks three values per tamed maid (heart, sleep and food, each kept between 0 and 100 by the
 * handler's own writes) in a static map keyed by the maid's UUID. An entry is created lazily on
 * first access and seeded from the maid's persistent NBT. The per-tick handler applies timed gains
 * and losses, each gated by its own cooldown end tick. Player damage and the public interaction
 * hooks adjust heart. The eating paths sort each meal as debuff, temptation or normal food and
 * apply the matching deltas. Only heart, sleep and food are written back to NBT, every 200 ticks
 * and after each processed full meal; cooldowns and the eating cache live only in memory.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAfterEatEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class MaidStatsHandler {

    /**
     * Per-maid state keyed by UUID. An entry is removed when its maid is seen dead in onMaidTick,
     * and the map is also handed to MaidGlobalCleanup every 200 ticks; otherwise an entry lives
     * until then.
     */
    private static final Map<UUID, MaidStats> STATS = new HashMap<>();
    /**
     * Holds a copy of the block item noted by noteEdibleBlock; onMaidEatFoodSimple removes it, so
     * each note is read at most once.
     */
    private static final Map<UUID, ItemStack> PENDING_EDIBLE_BLOCK = new HashMap<>();

    /**
     * Name of the compound stored inside the maid's persistent data; both loadPersistentStats and
     * savePersistentStats use it.
     */
    private static final String NBT_KEY = "maid_cute_activity:maid_stats";

    /**
     * Item tag used by isTemptationItem as the fallback check after the maid's own temptation
     * predicate.
     */
    private static final TagKey<Item> MAID_TAMED_ITEM_TAG = TagKey.create(
            BuiltInRegistries.ITEM.key(),
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid_tamed_item")
    );

    private static final double CHAT_RANGE = 20.0;
    /**
     * Squared form of the chat range, so MaidChatMessage.broadcast can compare it against squared
     * distances; 20 blocks gives 400.
     */
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;
    /**
     * Shared generator used only to pick a random index into the message arrays.
     */
    private static final Random RANDOM = new Random();

    /**
     * Pool for meals that carry a harmful effect; one entry is picked uniformly per debuff meal.
     */
    private static final Component[] DEBUFF_FOOD_MESSAGES = {
            Component.literal("主人这个大笨蛋！ヽ(≧□≦)ノ"),
            Component.literal("呜...好难吃...⊙﹏⊙‖∣°"),
            Component.literal("呸呸呸，好难次｡ﾟ･（>﹏<）･ﾟ｡")
    };

    /**
     * Pool shared by the temptation and normal food branches.
     */
    private static final Component[] NORMAL_FOOD_MESSAGES = {
            Component.literal("~吧唧吧唧~好次(≧∇≦)/"),
            Component.literal("好吃！主人最好了！♡～(>\u1391<๑)"),
            Component.literal("嘻嘻，真美味！(≧◡≦)")
    };

    private MaidStatsHandler() {
    }

    /**
     * Returns null when no entry exists and does not read NBT, so callers such as onMaidAfterEat
     * can look without creating state.
     */
    public static MaidStats getStats(EntityMaid maid) {
        return STATS.get(maid.getUUID());
    }

    /**
     * First access builds defaults of 50/50/50 with every cooldown at -1, then overwrites the
     * three values from NBT if a saved compound exists. Later calls return the same object, so the
     * caller's changes stay in the map.
     */
    public static MaidStats getOrCreateStats(EntityMaid maid) {
        return STATS.computeIfAbsent(maid.getUUID(), k -> {
            MaidStats stats = new MaidStats();
            loadPersistentStats(maid, stats);
            return stats;
        });
    }

    /**
     * Clamps the absolute value into 0..100, for example 150 becomes 100. The setters and adders
     * ignore maidStatsEnabled and do not save; the value reaches NBT at the next periodic or meal
     * save.
     */
    public static void setHeart(EntityMaid maid, int value) {
        MaidStats stats = getOrCreateStats(maid);
        stats.heart = Math.clamp(value, 0, 100);
    }

    public static void setSleep(EntityMaid maid, int value) {
        MaidStats stats = getOrCreateStats(maid);
        stats.sleep = Math.clamp(value, 0, 100);
    }

    public static void setFood(EntityMaid maid, int value) {
        MaidStats stats = getOrCreateStats(maid);
        stats.food = Math.clamp(value, 0, 100);
    }

    /**
     * Clamps after adding. For example, heart 95 with delta +10 gives 100, and heart 30 with delta
     * -200 gives 0.
     */
    public static void addHeart(EntityMaid maid, int delta) {
        MaidStats stats = getOrCreateStats(maid);
        stats.heart = Math.clamp(stats.heart + delta, 0, 100);
    }

    public static void addSleep(EntityMaid maid, int delta) {
        MaidStats stats = getOrCreateStats(maid);
        stats.sleep = Math.clamp(stats.sleep + delta, 0, 100);
    }

    public static void addFood(EntityMaid maid, int delta) {
        MaidStats stats = getOrCreateStats(maid);
        stats.food = Math.clamp(stats.food + delta, 0, 100);
    }

    // ==================== 心 ====================

    public static void onPetHead(EntityMaid maid, long gameTime) {
        // Every stat hook returns at once when the feature is disabled, so no entry is even
        // created.
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        MaidStats stats = getOrCreateStats(maid);
        int cooldownTicks = ModConfig.CONFIG.heartPetHeadCooldownSeconds.get() * 20;
        // A cooldown end of -1 means the rule has never fired. Seconds are turned into ticks at 20
        // per second. With a 30 s cooldown, a pet at tick 1000 sets the end to 1600; a pet at 1599
        // is dropped (not queued) and one at 1600 applies. gameTime must be the level game time,
        // the same clock onMaidTick uses.
        if (stats.heartPetHeadCooldownEnd < 0 || gameTime >= stats.heartPetHeadCooldownEnd) {
            int delta = ModConfig.CONFIG.heartPetHeadDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);
            stats.heartPetHeadCooldownEnd = gameTime + cooldownTicks;
        }
    }

    /**
     * Same cooldown pattern as onPetHead but with its own end field, so brushing is never blocked
     * by a recent pet or hug.
     */
    public static void onTailBrush(EntityMaid maid, long gameTime) {
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        MaidStats stats = getOrCreateStats(maid);
        int cooldownTicks = ModConfig.CONFIG.heartTailBrushCooldownSeconds.get() * 20;
        if (stats.heartTailBrushCooldownEnd < 0 || gameTime >= stats.heartTailBrushCooldownEnd) {
            int delta = ModConfig.CONFIG.heartTailBrushDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);
            stats.heartTailBrushCooldownEnd = gameTime + cooldownTicks;
        }
    }

    /**
     * Hug uses its own delta, cooldown and end field, independent of the other interaction hooks.
     */
    public static void onHug(EntityMaid maid, long gameTime) {
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        MaidStats stats = getOrCreateStats(maid);
        int cooldownTicks = ModConfig.CONFIG.heartHugCooldownSeconds.get() * 20;
        if (stats.heartHugCooldownEnd < 0 || gameTime >= stats.heartHugCooldownEnd) {
            int delta = ModConfig.CONFIG.heartHugDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);
            stats.heartHugCooldownEnd = gameTime + cooldownTicks;
        }
    }

    /**
     * Entertainment-block interaction follows the same gated single-field pattern.
     */
    public static void onEntertainmentBlock(EntityMaid maid, long gameTime) {
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        MaidStats stats = getOrCreateStats(maid);
        int cooldownTicks = ModConfig.CONFIG.heartEntertainmentBlockCooldownSeconds.get() * 20;
        if (stats.heartEntertainmentBlockCooldownEnd < 0 || gameTime >= stats.heartEntertainmentBlockCooldownEnd) {
            int delta = ModConfig.CONFIG.heartEntertainmentBlockDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);
            stats.heartEntertainmentBlockCooldownEnd = gameTime + cooldownTicks;
        }
    }

    /**
     * 进入孤独状态时调整心值。冷却与 {@link #onLonelinessExit} 分开计时。
     */
    public static void onLonelinessEnter(EntityMaid maid, long gameTime) {
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        MaidStats stats = getOrCreateStats(maid);
        int cooldownTicks = ModConfig.CONFIG.heartLonelinessEnterCooldownSeconds.get() * 20;
        // A rejected call while cooling down changes nothing and does not extend the cooldown.
        if (stats.heartLonelinessEnterCooldownEnd < 0 || gameTime >= stats.heartLonelinessEnterCooldownEnd) {
            int delta = ModConfig.CONFIG.heartLonelinessEnterDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);
            stats.heartLonelinessEnterCooldownEnd = gameTime + cooldownTicks;
        }
    }

    /**
     * 离开孤独状态时调整心值。冷却与 {@link #onLonelinessEnter} 分开计时。
     */
    public static void onLonelinessExit(EntityMaid maid, long gameTime) {
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        MaidStats stats = getOrCreateStats(maid);
        int cooldownTicks = ModConfig.CONFIG.heartLonelinessExitCooldownSeconds.get() * 20;
        if (stats.heartLonelinessExitCooldownEnd < 0 || gameTime >= stats.heartLonelinessExitCooldownEnd) {
            int delta = ModConfig.CONFIG.heartLonelinessExitDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);
            stats.heartLonelinessExitCooldownEnd = gameTime + cooldownTicks;
        }
    }

    /**
     * 玩家攻击女仆时调整心值。
     * 窒息 / WBHurt 期间由调用方在 {@link #onLivingDamage} 里跳过，不调用本方法。
     */
    public static void onPlayerAttackHeart(EntityMaid maid) {
        // Unlike the interaction hooks there is no cooldown here: every qualifying hit applies the
        // configured delta once.
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        MaidStats stats = getOrCreateStats(maid);
        int delta = ModConfig.CONFIG.heartPlayerAttackDelta.get();
        stats.heart = Math.clamp(stats.heart + delta, 0, 100);
    }

    /**
     * Full meal processing. It sorts the stack, applies heart and food deltas, sends a chat line
     * and a bubble, clears pending hunger requests, saves to NBT and finally asks for an
     * overeating check.
     */
    public static void onMaidEatFood(EntityMaid maid, ItemStack foodStack, long gameTime) {
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;

        MaidStats stats = getOrCreateStats(maid);

        // 防抖：同一进食过程内避免重复增益
        if (stats.lastFoodProcessTick > 0 && gameTime - stats.lastFoodProcessTick < 40) {
            return;
        }
        // Stamped before the food is sorted. The > 0 test lets the initial -1 through. Example:
        // processed at tick 5000, a call at 5030 returns (30 < 40) and one at 5040 proceeds.
        stats.lastFoodProcessTick = gameTime;

        // Read once per meal. When active, the food field is left alone here because onMaidTick
        // copies it from LoveLoatheCompat.syncedFood.
        final boolean foodChangeDisabled = LoveLoatheCompat.isActive();

        // A stack without food properties skips the effect scan below and can then only be
        // temptation or normal food.
        FoodProperties foodProps = foodStack.getFoodProperties(maid);

        boolean isTemptationFood = isTemptationItem(maid, foodStack);
        boolean isDebuffFood = false;

        if (foodProps != null) {
            // Stops at the first non-beneficial effect. Debuff sorting is checked first, so a
            // temptation item that carries a harmful effect still takes the debuff branch.
            for (FoodProperties.PossibleEffect effectPair : foodProps.effects()) {
                MobEffectInstance effect = effectPair.effect();
                if (effect == null) continue;
                if (!effect.getEffect().value().isBeneficial()) {
                    isDebuffFood = true;
                    break;
                }
            }
        }

        // All three branches differ only in their config deltas and message pool; each clamps
        // heart and food and cancels both hunger requests afterwards.
        if (isDebuffFood) {
            int delta = ModConfig.CONFIG.heartDebuffFoodDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);

            // LoveLoathe 启用时食物值不在此修改
            if (!foodChangeDisabled) {
                int foods = ModConfig.CONFIG.foodDebuffFoodDelta.get();
                stats.food = Math.clamp(stats.food + foods, 0, 100);
            }

            Component msg = DEBUFF_FOOD_MESSAGES[RANDOM.nextInt(DEBUFF_FOOD_MESSAGES.length)];
            broadcastMessage(maid, msg);
            showChatBubble(maid, msg);
            LonelinessHandler.cancelHungerRequest(maid);
            LonelinessHandler.cancelAskFoodEvent(maid);
        } else if (isTemptationFood) {
            int delta = ModConfig.CONFIG.heartTemptationFoodDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);

            if (!foodChangeDisabled) {
                int foods = ModConfig.CONFIG.foodTemptationFoodDelta.get();
                stats.food = Math.clamp(stats.food + foods, 0, 100);
            }

            Component msg = NORMAL_FOOD_MESSAGES[RANDOM.nextInt(NORMAL_FOOD_MESSAGES.length)];
            broadcastMessage(maid, msg);
            showChatBubble(maid, msg);
            LonelinessHandler.cancelHungerRequest(maid);
            LonelinessHandler.cancelAskFoodEvent(maid);
        } else {
            int delta = ModConfig.CONFIG.heartNormalFoodDelta.get();
            stats.heart = Math.clamp(stats.heart + delta, 0, 100);

            if (!foodChangeDisabled) {
                int foods = ModConfig.CONFIG.foodNormalFoodDelta.get();
                stats.food = Math.clamp(stats.food + foods, 0, 100);
            }

            Component msg = NORMAL_FOOD_MESSAGES[RANDOM.nextInt(NORMAL_FOOD_MESSAGES.length)];
            broadcastMessage(maid, msg);
            showChatBubble(maid, msg);
            LonelinessHandler.cancelHungerRequest(maid);
            LonelinessHandler.cancelAskFoodEvent(maid);
        }

        // Saved right away so the meal survives even if the maid unloads before the next 200-tick
        // periodic save.
        savePersistentStats(maid, stats);

        // 吃完后检查是否吃太撑
        LonelinessHandler.triggerOvereatingCheck(maid);
    }

    /**
     * A null maid is ignored and a null item is stored as EMPTY. A later note replaces an earlier
     * one, so only the latest block per maid is kept.
     */
    public static void noteEdibleBlock(EntityMaid maid, ItemStack blockItem) {
        if (maid == null) return;
        PENDING_EDIBLE_BLOCK.put(maid.getUUID(), blockItem == null ? ItemStack.EMPTY : blockItem.copy());
    }

    /**
     * Lighter eating path. It first tries the noted block or a recent cached food for the
     * temptation bonus, then delegates a recent cached food to onMaidEatFood, and otherwise
     * applies normal-food deltas with no message and no NBT save.
     */
    public static void onMaidEatFoodSimple(EntityMaid maid, long gameTime, Type type) {
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;

        MaidStats stats = getOrCreateStats(maid);
        // Removed rather than read, so a stale note cannot affect a later meal.
        ItemStack temptationRef = PENDING_EDIBLE_BLOCK.remove(maid.getUUID());
        // Falls back to the cached food only if it was seen under 100 ticks ago. Cached at tick
        // 900, a call at 990 uses it (90 < 100), while one at 1000 does not.
        if ((temptationRef == null || temptationRef.isEmpty())
                && !stats.lastEatingFood.isEmpty()
                && gameTime - stats.lastEatingFoodTick < 100) {
            temptationRef = stats.lastEatingFood;
        }

        // The temptation path clears the cache so the same stack cannot award the bonus again
        // through onMaidAfterEat.
        if (temptationRef != null && !temptationRef.isEmpty() && isTemptationItem(maid, temptationRef)) {
            stats.heart = Math.clamp(stats.heart + ModConfig.CONFIG.heartTemptationFoodDelta.get(), 0, 100);
            if (!LoveLoatheCompat.isActive()) {
                stats.food = Math.clamp(stats.food + ModConfig.CONFIG.foodTemptationFoodDelta.get(), 0, 100);
            }
            stats.lastEatingFood = ItemStack.EMPTY;

            Component msg = NORMAL_FOOD_MESSAGES[RANDOM.nextInt(NORMAL_FOOD_MESSAGES.length)];
            broadcastMessage(maid, msg);
            showChatBubble(maid, msg);
            LonelinessHandler.cancelHungerRequest(maid);
            LonelinessHandler.cancelAskFoodEvent(maid);
            LonelinessHandler.triggerOvereatingCheck(maid);
            return;
        }

        // Reached when the cached food is recent but not a temptation item, or when a non-empty
        // note was not a temptation item. The cached stack then goes through full sorting, which
        // its 40-tick debounce may still reject.
        if (!stats.lastEatingFood.isEmpty() && gameTime - stats.lastEatingFoodTick < 100) {
            onMaidEatFood(maid, stats.lastEatingFood, gameTime);
            stats.lastEatingFood = ItemStack.EMPTY;
            return;
        }

        // Final fallback when nothing usable was noted or cached: fixed normal-food deltas, with
        // food again left alone while LoveLoatheCompat is active.
        int foodDelta;
        int heartDelta;

        if (type == Type.STEAL_EDIBLE_BLOCK) {
            foodDelta = ModConfig.CONFIG.foodNormalFoodDelta.get();
            heartDelta = ModConfig.CONFIG.heartNormalFoodDelta.get();
        } else {
            foodDelta = ModConfig.CONFIG.foodNormalFoodDelta.get();
            heartDelta = ModConfig.CONFIG.heartNormalFoodDelta.get();
        }

        if (!LoveLoatheCompat.isActive()) {
            stats.food = Math.clamp(stats.food + foodDelta, 0, 100);
        }
        stats.heart = Math.clamp(stats.heart + heartDelta, 0, 100);
        LonelinessHandler.cancelHungerRequest(maid);
        LonelinessHandler.cancelAskFoodEvent(maid);
        LonelinessHandler.triggerOvereatingCheck(maid);
    }

    /**
     * Empty stacks never count. The maid's own temptation predicate is tried first; any exception
     * it throws is swallowed and the item tag decides instead.
     */
    private static boolean isTemptationItem(EntityMaid maid, ItemStack stack) {
        if (stack.isEmpty()) return false;

        try {
            if (maid.getTemptationItem().test(stack)) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return stack.getItem().builtInRegistryHolder().is(MAID_TAMED_ITEM_TAG);
    }

    // ==================== Tick ====================

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        // Runs the timed rules for one tame maid on the server: cleanup, death removal, food sync,
        // owner-dependent heart and sleep rules, food decay, the eating cache and the periodic
        // save, in that order.
        EntityMaid maid = event.getMaid();
        // Client-side ticks stop here, which also keeps the ServerLevel cast below valid.
        if (maid.level().isClientSide) return;
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        if (!maid.isTame()) return;

        ServerLevel serverLevel = (ServerLevel) maid.level();
        UUID maidId = maid.getUUID();
        long gameTime = serverLevel.getGameTime();
        // Every 200 ticks (10 s) both maps are handed to MaidGlobalCleanup. This runs inside each
        // tame maid's tick, so with several maids it repeats on that tick.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(serverLevel.getServer(), STATS);
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(serverLevel.getServer(), PENDING_EDIBLE_BLOCK.keySet());
        }
        // A dead maid's entry is dropped before getOrCreateStats could recreate it, and nothing is
        // saved.
        if (!maid.isAlive()) {
            STATS.remove(maidId);
            return;
        }
        // The first tick after a maid loads creates its entry and so reads its saved values from
        // NBT.
        MaidStats stats = getOrCreateStats(maid);

        // LoveLoathe 存在时，同步其食物值
        if (LoveLoatheCompat.isActive()) {
            // A negative synced value means none is available, so the handler's own food value is
            // kept. A non-negative value is copied without clamping.
            int synced = LoveLoatheCompat.syncedFood(maid);
            if (synced >= 0) {
                stats.food = synced;
            }
        }

        LivingEntity owner = maid.getOwner();
        // With no living owner the tick ends here, skipping every rule below, including food
        // decay, the eating cache and the periodic save.
        if (owner == null || !owner.isAlive()) return;

        // 心维度 1: 主人附近
        double ownerNearbyRange = ModConfig.CONFIG.heartOwnerNearbyRange.get();
        // Compared squared to avoid a square root; a range of 8 blocks becomes 64.
        double ownerNearbyRangeSq = ownerNearbyRange * ownerNearbyRange;
        boolean ownerNearby = maid.distanceToSqr(owner) <= ownerNearbyRangeSq;
        if (ownerNearby) {
            int cooldownTicks = ModConfig.CONFIG.heartOwnerNearbyCooldownSeconds.get() * 20;
            if (stats.heartOwnerNearbyCooldownEnd < 0 || gameTime >= stats.heartOwnerNearbyCooldownEnd) {
                int delta = ModConfig.CONFIG.heartOwnerNearbyDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartOwnerNearbyCooldownEnd = gameTime + cooldownTicks;
            }
        }

        // 心维度 2: 跟随模式
        boolean isFollowMode = (maid.getTask() instanceof TaskIdle) && maid.getNavigation().isInProgress() && ownerNearby;
        // Follow mode needs an idle task, active navigation and the owner in range, so whenever it
        // applies the owner-nearby rule was also checked this tick.
        if (isFollowMode) {
            int cooldownTicks = ModConfig.CONFIG.heartFollowModeCooldownSeconds.get() * 20;
            if (stats.heartFollowModeCooldownEnd < 0 || gameTime >= stats.heartFollowModeCooldownEnd) {
                int delta = ModConfig.CONFIG.heartFollowModeDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartFollowModeCooldownEnd = gameTime + cooldownTicks;
            }
        }

        // 心维度 3: 工作模式（非空闲任务），同时影响心与睡眠
        boolean isWorkMode = !(maid.getTask() instanceof TaskIdle);
        // Work and idle are exact opposites of the same instanceof test, so each tick runs exactly
        // one of the two sleep rules; work mode also has its own heart rule.
        if (isWorkMode) {
            int heartCooldownTicks = ModConfig.CONFIG.heartWorkModeCooldownSeconds.get() * 20;
            if (stats.heartWorkModeCooldownEnd < 0 || gameTime >= stats.heartWorkModeCooldownEnd) {
                int delta = ModConfig.CONFIG.heartWorkModeDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartWorkModeCooldownEnd = gameTime + heartCooldownTicks;
            }

            int sleepCooldownTicks = ModConfig.CONFIG.sleepWorkModeCooldownSeconds.get() * 20;
            if (stats.sleepWorkModeCooldownEnd < 0 || gameTime >= stats.sleepWorkModeCooldownEnd) {
                int delta = ModConfig.CONFIG.sleepWorkModeDelta.get();
                stats.sleep = Math.clamp(stats.sleep + delta, 0, 100);
                stats.sleepWorkModeCooldownEnd = gameTime + sleepCooldownTicks;
            }
        }

        // 空闲模式：睡眠值变化
        boolean isIdleMode = maid.getTask() instanceof TaskIdle;
        // Idle sleep uses separate cooldown fields from work mode, so switching tasks does not
        // carry one mode's wait into the other.
        if (isIdleMode) {
            int sleepIdleCooldownTicks = ModConfig.CONFIG.sleepIdleModeCooldownSeconds.get() * 20;
            if (stats.sleepIdleModeCooldownEnd < 0 || gameTime >= stats.sleepIdleModeCooldownEnd) {
                int delta = ModConfig.CONFIG.sleepIdleModeDelta.get();
                stats.sleep = Math.clamp(stats.sleep + delta, 0, 100);
                stats.sleepIdleModeCooldownEnd = gameTime + sleepIdleCooldownTicks;
            }
        }

        // 睡眠维度 1: 睡眠状态
        if (maid.isSleeping()) {
            // Applies on top of the idle or work sleep rule, since a sleeping maid still has a
            // task.
            int cooldownTicks = ModConfig.CONFIG.sleepSleepingCooldownSeconds.get() * 20;
            if (stats.sleepSleepingCooldownEnd < 0 || gameTime >= stats.sleepSleepingCooldownEnd) {
                int delta = ModConfig.CONFIG.sleepSleepingDelta.get();
                stats.sleep = Math.clamp(stats.sleep + delta, 0, 100);
                stats.sleepSleepingCooldownEnd = gameTime + cooldownTicks;
            }
        }

        // 心维度 5: 睡眠过低
        int sleepLowThreshold = ModConfig.CONFIG.sleepLowThreshold.get();
        // Inclusive threshold, read after this tick's sleep changes. With a threshold of 20, sleep
        // 20 triggers it.
        if (stats.sleep <= sleepLowThreshold) {
            int cooldownTicks = ModConfig.CONFIG.heartSleepLowCooldownSeconds.get() * 20;
            if (stats.heartSleepLowCooldownEnd < 0 || gameTime >= stats.heartSleepLowCooldownEnd) {
                int delta = ModConfig.CONFIG.heartSleepLowDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartSleepLowCooldownEnd = gameTime + cooldownTicks;
            }
        }

        // 心维度 6: 睡眠过高
        int sleepHighThreshold = ModConfig.CONFIG.sleepHighThreshold.get();
        // Both low and high rules can fire in the same tick if the configured thresholds overlap.
        if (stats.sleep >= sleepHighThreshold) {
            int cooldownTicks = ModConfig.CONFIG.heartSleepHighCooldownSeconds.get() * 20;
            if (stats.heartSleepHighCooldownEnd < 0 || gameTime >= stats.heartSleepHighCooldownEnd) {
                int delta = ModConfig.CONFIG.heartSleepHighDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartSleepHighCooldownEnd = gameTime + cooldownTicks;
            }
        }

        // 心维度 7: 食物过低
        int foodLowThreshold = ModConfig.CONFIG.foodLowThreshold.get();
        // Uses the food value after any LoveLoathe sync earlier in this tick.
        if (stats.food <= foodLowThreshold) {
            int cooldownTicks = ModConfig.CONFIG.heartFoodLowCooldownSeconds.get() * 20;
            if (stats.heartFoodLowCooldownEnd < 0 || gameTime >= stats.heartFoodLowCooldownEnd) {
                int delta = ModConfig.CONFIG.heartFoodLowDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartFoodLowCooldownEnd = gameTime + cooldownTicks;
            }
        }

        // 心维度 8: 食物过高
        int foodHighThreshold = ModConfig.CONFIG.foodHighThreshold.get();
        // Inclusive high threshold, same shape as the low rule.
        if (stats.food >= foodHighThreshold) {
            int cooldownTicks = ModConfig.CONFIG.heartFoodHighCooldownSeconds.get() * 20;
            if (stats.heartFoodHighCooldownEnd < 0 || gameTime >= stats.heartFoodHighCooldownEnd) {
                int delta = ModConfig.CONFIG.heartFoodHighDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartFoodHighCooldownEnd = gameTime + cooldownTicks;
            }
        }

        // 心维度 9: 血量过低
        double lowHealthPercent = ModConfig.CONFIG.heartLowHealthPercent.get();
        // The maxHealth > 0 check prevents division by zero. With health 6 of 20, the ratio is
        // 30%, which is below a 40% setting and triggers; exactly 40% does not, since the test is
        // strict.
        if (maid.getMaxHealth() > 0.0F && maid.getHealth() / maid.getMaxHealth() * 100.0 < lowHealthPercent) {
            int lowHealthCooldownTicks = ModConfig.CONFIG.heartLowHealthCooldownSeconds.get() * 20;
            if (stats.heartLowHealthCooldownEnd < 0 || gameTime >= stats.heartLowHealthCooldownEnd) {
                int delta = ModConfig.CONFIG.heartLowHealthDelta.get();
                stats.heart = Math.clamp(stats.heart + delta, 0, 100);
                stats.heartLowHealthCooldownEnd = gameTime + lowHealthCooldownTicks;
            }
        }

        // 食物自然衰减（LoveLoathe 未启用时）
        if (!LoveLoatheCompat.isActive()) {
            // Decay only runs while LoveLoatheCompat is inactive, because otherwise food comes
            // from the sync.
            int foodDecayCooldownTicks = ModConfig.CONFIG.foodDecayCooldownSeconds.get() * 20;
            if (stats.foodDecayCooldownEnd < 0 || gameTime >= stats.foodDecayCooldownEnd) {
                int delta = ModConfig.CONFIG.foodDecayDelta.get();
                stats.food = Math.clamp(stats.food + delta, 0, 100);
                stats.foodDecayCooldownEnd = gameTime + foodDecayCooldownTicks;
            }
        }

        // 缓存正在进食的食物
        if (maid.isUsingItem()) {
            // The cache is refreshed every tick while food is in use, so its tick marks the last
            // tick of eating. onMaidAfterEat and onMaidEatFoodSimple accept it for 100 ticks after
            // that.
            ItemStack useItem = maid.getUseItem();
            if (!useItem.isEmpty() && useItem.getFoodProperties(maid) != null) {
                stats.lastEatingFood = useItem.copy();
                stats.lastEatingFoodTick = gameTime;
            }
        }

        // Keyed to global game time, so every loaded maid with a living owner saves on the same
        // tick.
        if (gameTime % 200L == 0L) {
            savePersistentStats(maid, stats);
        }
    }

    // ==================== 心 ====================

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Listens to the Pre phase; only tame server-side maids are considered.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide) return;
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        if (!maid.isTame()) return;

        // getEntity is the causing entity, so a projectile whose cause is a player also counts.
        if (event.getSource().getEntity() instanceof Player) {
            // Damage during the choke or WBHurt states leaves heart untouched.
            if (LonelinessHandler.isChokeActive(maid)) return;
            if (WbhurtHandler.isWbhurtActive(maid)) return;
            onPlayerAttackHeart(maid);
        }
    }

    // ==================== 食物 ====================

    @SubscribeEvent
    public static void onMaidAfterEat(MaidAfterEatEvent event) {
        // Entry point for completed meals from the maid library; it hands off to onMaidEatFood
        // with either the event's stack or a recent cached one.
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide) return;
        if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;
        if (!maid.isTame()) return;

        ItemStack foodStack = event.getFoodAfterEat();
        ServerLevel serverLevel = (ServerLevel) maid.level();
        long gameTime = serverLevel.getGameTime();

        // After eating, the event stack may be empty or no longer food. The cached stack then
        // stands in if it was seen under 100 ticks ago; getStats is used so no entry is created
        // here.
        if (foodStack.isEmpty() || foodStack.getFoodProperties(maid) == null) {
            MaidStats stats = getStats(maid);
            if (stats == null || stats.lastEatingFood.isEmpty() || gameTime - stats.lastEatingFoodTick >= 100) {
                return;
            }
            foodStack = stats.lastEatingFood.copy();
            // Cleared before processing so a second event for the same meal finds nothing to
            // reuse.
            stats.lastEatingFood = ItemStack.EMPTY;
        }

        onMaidEatFood(maid, foodStack, gameTime);
    }

    // ==================== 数据类 ====================

    public static class MaidStats {
        /**
         * Start at 50. Handler writes clamp to 0..100 except the LoveLoathe food sync, which
         * copies its value as given.
         */
        public int heart = 50;
        public int sleep = 50;
        public int food = 50;

        /**
         * Each field holds the absolute game tick at which its rule may fire again, or -1 if it
         * never has. None are saved, so after a reload every rule is ready at once.
         */
        public long heartOwnerNearbyCooldownEnd = -1;
        public long heartFollowModeCooldownEnd = -1;
        public long heartLonelinessEnterCooldownEnd = -1;
        public long heartLonelinessNoOtherMaidCooldownEnd = -1;
        public long heartLonelinessExitCooldownEnd = -1;
        public long heartPetHeadCooldownEnd = -1;
        public long heartTailBrushCooldownEnd = -1;
        public long heartHugCooldownEnd = -1;
        public long heartEntertainmentBlockCooldownEnd = -1;
        public long heartWorkModeCooldownEnd = -1;
        public long heartSleepLowCooldownEnd = -1;
        public long heartFoodLowCooldownEnd = -1;
        public long heartFoodHighCooldownEnd = -1;
        public long heartSleepHighCooldownEnd = -1;
        public long heartLowHealthCooldownEnd = -1;
        public long sleepSleepingCooldownEnd = -1;
        public long sleepWorkModeCooldownEnd = -1;
        public long sleepIdleModeCooldownEnd = -1;
        public long foodDecayCooldownEnd = -1;

        /**
         * Tick of the last accepted full meal, used by the 40-tick debounce in onMaidEatFood.
         */
        public long lastFoodProcessTick = -1;

        /**
         * Copy of the food last seen in use, with its tick; EMPTY means nothing is cached.
         */
        public ItemStack lastEatingFood = ItemStack.EMPTY;
        public long lastEatingFoodTick = -1;
    }

    // ==================== NBT 持久化 ====================

    private static void loadPersistentStats(EntityMaid maid, MaidStats stats) {
        // Does nothing without a saved compound, leaving the defaults. A missing key inside the
        // compound reads as 0 through getInt, and the clamps bound edited or corrupt values.
        CompoundTag tag = maid.getPersistentData();
        if (tag.contains(NBT_KEY, Tag.TAG_COMPOUND)) {
            CompoundTag statsTag = tag.getCompound(NBT_KEY);
            stats.heart = Math.clamp(statsTag.getInt("heart"), 0, 100);
            stats.sleep = Math.clamp(statsTag.getInt("sleep"), 0, 100);
            stats.food = Math.clamp(statsTag.getInt("food"), 0, 100);
        }
    }

    /**
     * Replaces the whole compound on each save, so only the three current values are ever stored.
     */
    private static void savePersistentStats(EntityMaid maid, MaidStats stats) {
        CompoundTag tag = maid.getPersistentData();
        CompoundTag statsTag = new CompoundTag();
        statsTag.putInt("heart", stats.heart);
        statsTag.putInt("sleep", stats.sleep);
        statsTag.putInt("food", stats.food);
        tag.put(NBT_KEY, statsTag);
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        // Sends the line through MaidChatMessage using the squared 20-block range.
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    private static void showChatBubble(EntityMaid maid, Component msg) {
        // Adds the same text above the maid as a type2 text bubble.
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(msg));
    }
}
