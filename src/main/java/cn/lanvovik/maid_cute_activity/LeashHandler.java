/*
 * Runs once per maid tick on the server and keeps one LeashState per maid UUID in a static map.
 * While leashing is enabled and the maid is leashed, it flags her as active and cancels competing
 * events. It swaps in the leash animation unless an exclusive event or a protected animation is
 * running. On separate timers it also speaks a line and removes two heart points. On unleash the
 * leash animation is cleared once. Separately, each tame maid scans for other leashed maids nearby
 * and reacts with a line and a one-point heart loss. isLeashActive exposes the flag to other
 * handlers.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 被拴绳行为处理器。
 * <p>
 * 功能：
 * <ol>
 *   <li>被拴绳时：强制播放拴绳动画，周期性说特定话并扣除爱心</li>
 *   <li>范围内有其他女仆被拴绳：随机说话 + 扣除爱心</li>
 * </ol>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LeashHandler {

    // ==========================================
    //  Animation IDs
    // ==========================================

    /** 拴绳动画 ID */
    public static final int LEASH_GAME_LOST_ANIM_ID = 0x9C; // 156

    /** 会被拴绳动画覆盖的动画 ID */
    private static final int SLEEP_REQUEST_ANIM_ID = 109;
    private static final int HUNGER_ANIM_ID = 110;
    private static final int SAD_ANIM_ID = 114;
    private static final int THUNDER_COMFORT_ANIM_ID = 115;
    private static final int SELF_RELIANCE_PANIC_ANIM_ID = 124;
    /** 播放中不被拴绳动画覆盖的动画 ID */
    private static final int PET_HEAD_ANIM_ID = 105;
    private static final int HUG_ANIM_ID = 106;
    private static final int CLEANWB_ANIM_ID = 120;

    /**
     * Scans run at most once every 10 ticks, twice a second, which keeps the entity query cheap.
     */
    private static final int LEASHED_MAID_SCAN_INTERVAL_TICKS = 10;

    // ==========================================
    //  Constants
    // ==========================================

    private static final double CHAT_RANGE_SQ = 400;

    /**
     * Packed 0xRRGGBB colour for bubble text.
     */
    private static final int RED_COLOR = 0xFF0000;

    private static final Random RANDOM = new Random();

    // ==========================================
    //  Random speech
    // ==========================================

    private static final String[] LEASH_MESSAGES = {
        "主人大人原谅我吧(((;⊙﹏⊙;)))，我错了(╥﹏╥)",
        "酒狐好害怕〣( ºΔº )〣，(╥﹏╥)",
        "主人...这样拴着我，我...我好难过，我又不是小动物...",
        "主人，这样栓着我...是想做什么...我好害怕...",
        "主...主人...为什么把我栓起来...我又不会跑...好害怕",
        "主人...这样栓着我...我...我好害怕，可...可以放了我吗...我会乖乖的...",
        "主...主人，我...我会乖乖听话的，可以别栓着我吗...",
        "求...求求您别伤害我，我...我有点害怕...",
        "主...主人，这样栓这我是因为我做错什么了吗，我会改正的，求求您...",
        "被主人拴住，尾巴有点痛，我会乖乖的...",
        "主人...栓着我动不了...我...我好怕，能放开我吗"
    };

    /**
     * Said by a maid who sees another maid leashed; LEASH_MESSAGES are said by the leashed maid
     * herself.
     */
    private static final String[] LEASH_INTERACTION_MESSAGES = {
        "主人...她怎么被拴住了？呜，看着好难受，我有点害怕...",
        "呜...同伴被主人栓着好可怜...我也不敢说...好害怕...",
        "呜...为...为什么主人要拴住这个女仆呀....好害怕...主人会对我也这样做吗...",
        "主...主人...这样栓着她，她疼吗...我...我不敢看...",
        "她...她有什么错，为什么这样拴着...求...求求您放过我们吧",
        "主人...那位同伴被栓着那么难受，我...我好害怕，你也会这么对我吗？",
        "同伴被栓住了...好可怜...我也会这样吗？心里闷闷的...",
        "主人，栓绳会勒住她的脖子，她会很难受，能不能放开她...",
        "呜，那个女仆被栓着好可怜，我也会这样吗，我好害怕..."
    };

    // ==========================================
    //  Per-maid state
    // ==========================================

    private static final Map<UUID, LeashState> STATES = new HashMap<>();

    private LeashHandler() {
    }

    // ==========================================
    //  Tick handler
    // ==========================================

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;
        // The cast holds because the client-side case returned above.
        ServerLevel level = (ServerLevel) maid.level();

        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();
        
        // Cleanup: remove entry if maid missing in all loaded levels
        if (gameTime % 200 == 0) {
            // Runs before the liveness and leash checks, on every tick that is a multiple of 200,
            // once for each maid that ticks then.
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
        
        // Removing the entry also forgets leashActive, so a dead maid's leash animation is not
        // cleared here.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // An entry is made for every living maid that ticks, leashed or not, because the
        // interaction scan below also needs per-maid timers.
        LeashState state = STATES.computeIfAbsent(maidId, k -> new LeashState());

        // If leashing is disabled in config, a leashed maid takes the unleashed branch, so a
        // running leash animation gets cleared.
        boolean shouldGameLost = ModConfig.CONFIG.leashEnabled.get() && maid.isLeashed();

        if (shouldGameLost) {
            state.leashActive = true;
            // These cancels repeat on every leashed tick, so those events cannot restart while the
            // leash holds.
            LonelinessHandler.cancelSleepHungerSadEvents(maid);
            LonelinessHandler.cancelSelfTriggeredEventsOnLeash(maid);
            // 排他性事件进行中时不覆盖动画
            if (!isExclusiveEvent(maid)) {
                boolean overridePlaying = maid.animationId == PET_HEAD_ANIM_ID
                        || maid.animationId == HUG_ANIM_ID
                        || maid.animationId == CLEANWB_ANIM_ID;
                // The leash animation is set only when the current ID is 0, 1 or one of the five
                // overridable IDs, and the maid is not begging. Example: HUNGER_ANIM_ID (110)
                // gives coexist false and overridePlaying false, so 156 replaces it. An ID such as
                // 130 gives coexist true and is kept.
                boolean coexist = !overridePlaying
                        && maid.animationId != 0
                        && maid.animationId != 1
                        && maid.animationId != LEASH_GAME_LOST_ANIM_ID
                        && maid.animationId != SLEEP_REQUEST_ANIM_ID
                        && maid.animationId != HUNGER_ANIM_ID
                        && maid.animationId != SAD_ANIM_ID
                        && maid.animationId != THUNDER_COMFORT_ANIM_ID
                        && maid.animationId != SELF_RELIANCE_PANIC_ANIM_ID;
                if (!coexist && !overridePlaying && !maid.isBegging()
                        && maid.animationId != LEASH_GAME_LOST_ANIM_ID) {
                    setMaidAnimation(maid, LEASH_GAME_LOST_ANIM_ID);
                }
            }

            // 周期性说话
            if (maid.isTame()) {
                // Example: a 10-second setting gives 200 ticks. lastSpeakTick starts at 0 and is
                // not reset on unleash, so re-leashing within 200 ticks of the last line waits out
                // the rest.
                long speakIntervalTicks = ModConfig.CONFIG.leashSpeakIntervalSeconds.get() * 20L;
                if (gameTime - state.lastSpeakTick >= speakIntervalTicks) {
                    state.lastSpeakTick = gameTime;
                    String rawText = LEASH_MESSAGES[RANDOM.nextInt(LEASH_MESSAGES.length)];
                    showRedChatBubble(maid, rawText);
                    broadcastMessage(maid, Component.literal(rawText));
                }
            }

            // 周期性扣爱心（使用独立冷却）
            if (maid.isTame() && ModConfig.CONFIG.leashHeartCostCooldownSeconds.get() > 0) {
                long heartIntervalTicks = ModConfig.CONFIG.leashHeartCostCooldownSeconds.get() * 20L;
                if (gameTime - state.lastHeartTick >= heartIntervalTicks) {
                    state.lastHeartTick = gameTime;
                    // Example: with a 30-second cooldown, a minute on the leash costs 4 hearts.
                    MaidStatsHandler.addHeart(maid, -2);
                }
            }
        } else {
            // leashActive makes this clear happen once per unleash, and only if the leash
            // animation is still playing.
            if (state.leashActive) {
                if (maid.animationId == LEASH_GAME_LOST_ANIM_ID) {
                    clearMaidAnimation(maid);
                }
                state.leashActive = false;
            }
        }

        // 范围内有其他女仆被拴绳：随机说话 + 扣除爱心
        if (ModConfig.CONFIG.leashInteractionEnabled.get()
                && maid.isTame()
                && gameTime >= state.nextInteractionScanTick) {
            // The next scan time moves before the cooldown check and search, so a failed search
            // still waits 10 ticks before retrying.
            state.nextInteractionScanTick = gameTime + LEASHED_MAID_SCAN_INTERVAL_TICKS;

            long interactionCooldownTicks = ModConfig.CONFIG.leashInteractionCooldownSeconds.get() * 20L;
            // lastInteractionTick moves only when a leashed maid is found, so after a miss the
            // next scan can fire straight away.
            if (gameTime - state.lastInteractionTick >= interactionCooldownTicks) {
                // 检查范围内是否有被拴绳的女仆
                if (findLeashedMaidNearby(maid)) {
                    state.lastInteractionTick = gameTime;
                    String rawText = LEASH_INTERACTION_MESSAGES[RANDOM.nextInt(LEASH_INTERACTION_MESSAGES.length)];
                    showRedChatBubble(maid, rawText);
                    broadcastMessage(maid, Component.literal(rawText));
                    MaidStatsHandler.addHeart(maid, -1);
                }
            }
        }
    }

    // ==========================================
    //  Query for other handlers
    // ==========================================

    public static boolean isLeashActive(EntityMaid maid) {
        // Returns false on the client, since the tick handler never fills STATES there.
        if (maid == null || maid.level().isClientSide()) return false;
        LeashState state = STATES.get(maid.getUUID());
        return state != null && state.leashActive;
    }

    // ==========================================
    //  Helpers
    // ==========================================

    private static boolean isExclusiveEvent(EntityMaid maid) {
        // While any of these runs, only the animation swap is skipped; speech and heart cost still
        // apply.
        return LonelinessHandler.isChokeActive(maid)
                || WbhurtHandler.isWbhurtActive(maid)
                || PullearHandler.isPullearActive(maid)
                || LaowuPoseHandler.isPoseActive(maid)
                || FoodGuardHandler.isGuardEventActive(maid)
                || MoreDanceHandler.isDanceActive(maid)
                || TailPullInteractionHandler.isInteractionActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)
                || MercyHandler.isMercyActive(maid)
                || RaomingHandler.isRaomingActive(maid);
    }

    private static boolean findLeashedMaidNearby(EntityMaid maid) {
        double range = ModConfig.CONFIG.leashInteractionDetectRange.get();
        // Inflating by range on every side gives a cube whose corners lie beyond the radius; the
        // squared-distance test below trims it to a sphere. Example: range 8 keeps maids within
        // distanceToSqr 64.
        AABB area = maid.getBoundingBox().inflate(range);

        // The predicate excludes the scanning maid, so a leashed maid reacts only to a different
        // leashed maid.
        List<EntityMaid> leashed = maid.level().getEntitiesOfClass(EntityMaid.class, area,
                m -> m != maid
                        && m.isAlive()
                        && m.isLeashed());

        for (EntityMaid other : leashed) {
            if (maid.distanceToSqr(other) <= range * range) {
                return true;
            }
        }
        return false;
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /**
     * Resets to animation 0 and informs nearby clients the same way setMaidAnimation does.
     */
    private static void clearMaidAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    private static void showRedChatBubble(EntityMaid maid, String text) {
        Component redMsg = Component.literal(text).withColor(RED_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    // ==========================================
    //  Internal state
    // ==========================================

    private static class LeashState {
        /**
         * leashActive holds from a leashed tick until the next unleashed one. The other fields are
         * game times of the last speech, heart charge and interaction, and the earliest next scan;
         * all start at 0.
         */
        boolean leashActive;
        long lastSpeakTick = 0;
        long lastHeartTick = 0;
        long lastInteractionTick = 0;
        long nextInteractionScanTick = 0;
    }
}
