/*
 * Runs server-side per-maid behaviour for tamed and untamed maids. Covered events include
 * loneliness, greetings, owner requests, fear and escape, thunderstorm comfort, snack and food
 * raids, going to bed, traps, choking and maid-versus-maid combat. onMaidTick runs once per maid
 * per tick: it returns early while an external handler owns the maid, advances every running event
 * each tick, and rolls new ones only on ticks divisible by 100. Each event keeps its phase,
 * absolute end ticks, cooldowns and any replaced movement speed in one LonelinessState per maid in
 * the static STATES map, with -1 meaning unset. Starting an event often stashes the work task
 * through saveWorkModeAndSwitchToIdle and changes speed, so every end or cancel path restores
 * both. Damage, death, knockback, logout and unload handlers, plus public cancel and query
 * methods, let other handlers interrupt these events.
 */
package cn.lanvovik.maid_cute_activity;
import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.api.task.meal.IMaidMeal;
import com.github.tartaricacid.touhoulittlemaid.api.task.meal.MaidMealType;
import com.github.tartaricacid.touhoulittlemaid.client.resource.pojo.MaidModelInfo;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.info.ServerCustomPackLoader;
import com.github.tartaricacid.touhoulittlemaid.entity.item.EntitySit;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskBowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskCrossBowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskDanmakuAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskTridentAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.meal.MaidMealManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBed;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityPicnicMat;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntitySnackCabinet;
import com.github.tartaricacid.touhoulittlemaid.util.ParseI18n;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

// 孤独状态机: 主人长时间不在附近 -> 进入孤独，孤独期间定时发送台词；主人回到范围内 -> 退出孤独。
// Logic for the maid's loneliness-driven behaviours: cleanup animation, gohei dancing,
// being trapped by hazards, and asking the owner for food.
/**
 * Registered by the mod id "maid_cute_activity", which must match the mod's declared id. All state
 * here is static, so it lasts as long as the class stays loaded.
 *
 * Drives several per-maid idle events (asking the owner for food, fetching a snack from a cabinet,
 * resting by a bed); each event keeps its phase and tick deadlines in the maid's LonelinessState.
 *
 * Server-side handler for the escape, thunderstorm-comfort, beg-for-mercy and stat-buff
 * behaviours. All timing is done in ticks, and a tick value of -1 in LonelinessState means "not
 * set".
 *
 * Per-maid loneliness and request logic driven from NeoForge events. All state lives in STATES,
 * keyed by maid UUID, and end-tick fields use -1 to mean "not running".
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final double CHAT_RANGE = 20.0;
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;
    /**
     * Animation ids written to maid.animationId and broadcast with MaidAnimationPackage. Before
     * resetting, most paths check that animationId still holds their own id, so they do not wipe
     * an animation another event started in the meantime. The fallback ids are 0, or 102 while
     * MaidsitHandler reports the maid in maidsit.
     */
    private static final int HI_ANIM_ID = 100;
    /**
     * 30 ticks is 1.5 seconds at 20 ticks per second; the greeting block in onMaidTick adds the
     * same 30 as a literal when it sets hiGreetEndTick.
     */
    private static final int HI_ANIM_DURATION_TICKS = 30;
    private static final int GUDU_ANIM_ID = 101;
    private static final int BAOTOU_ANIM_ID = 103;
    private static final int YAOWB_ANIM_ID = 104;
    private static final int PET_HEAD_ANIM_ID = 105;
    /**
     * 52 ticks (2.6 seconds): the window the main, leash and companion paths give the pet-head
     * animation once they first see PET_HEAD_ANIM_ID with no timer running.
     */
    private static final int PET_HEAD_DURATION_TICKS = 52;
    private static final int HUG_ANIM_ID = 106;
    /**
     * 50 ticks (2.5 seconds) for the hug animation, started the same way as the pet-head timer.
     */
    private static final int HUG_DURATION_TICKS = 50;
    /**
     * Public, unlike the other ids. The tail-brush request (type 3) loops this animation, and
     * manageActiveRequests re-sends it whenever animationId drifts away from it.
     */
    public static final int YAOWB_LOOP_ANIM_ID = 107;
    private static final int KUN_ANIM_ID = 108;
    private static final int SLEEP_REQUEST_ANIM_ID = 109;
    private static final int HUNGER_ANIM_ID = 110;
    private static final int TASTE_TAIL_ANIM_ID = 111;
    private static final int EAT_TAIL_ANIM_ID = 112;
    private static final int ETAIL_ANIM_ID = 113;
    private static final int SAD_ANIM_ID = 114;
    private static final int THUNDER_COMFORT_ANIM_ID = 115;
    private static final int CHOKE_ANIM_ID = 118;
    private static final int CLEANWB_ANIM_ID = 120;
    private static final int SNEAK_ANIM_ID = 122;
    private static final int USE_MAINHAND_ANIM_ID = 123;
    private static final int SELF_RELIANCE_PANIC_ANIM_ID = 124;
    private static final int GOHEI_DANCE_ANIM_ID = 137;
    private static final int JIJIJI_ANIM_ID = 138;
    /**
     * 100 ticks, i.e. 5 seconds. onMaidTick runs its tryTrigger checks only on ticks where
     * gameTime % 100 == 0, so each configured probability below is rolled at most once per 5
     * seconds per maid.
     */
    private static final int REQUEST_CHECK_INTERVAL_TICKS = 100;
    /**
     * 140 ticks = 7 seconds, the cleanwb animation window that tryTriggerCleanwbEvent sets as a
     * literal.
     */
    private static final int CLEANWB_ANIM_DURATION_TICKS = 140;
    /**
     * 4.0 is a squared distance, i.e. a 2-block radius; manageEscapeEvent treats the flee target
     * as reached inside it.
     */
    private static final double ESCAPE_EVENT_REACHED_TARGET_DIST_SQ = 4.0;
    /**
     * 100 ticks = 5 seconds: the longest the escape run lasts before the head-cover phase starts,
     * even if the target was not reached.
     */
    private static final long ESCAPE_EVENT_FLEE_TIMEOUT_TICKS = 100L;
    /**
     * Codes for LonelinessState.activeRequestType: 0 none, 1 pet head, 2 hug, 3 tail brush, 4 show
     * off, 5 sleep, 6 hunger. The methods below compare against the bare numbers, so these names
     * and those checks must stay in step.
     */
    private static final int REQUEST_NONE = 0;
    private static final int REQUEST_PET_HEAD = 1;
    private static final int REQUEST_HUG = 2;
    private static final int REQUEST_TAIL_BRUSH = 3;
    private static final int REQUEST_SHOW_OFF = 4;
    private static final int REQUEST_SLEEP = 5;
    private static final int REQUEST_HUNGER = 6;
    /**
     * 250 ticks = 12.5 seconds, the tail-bite animation window set in tryTriggerFoodEvents.
     */
    private static final int ETAIL_DURATION_TICKS = 250;
    /**
     * 10 blocks, the radius scanWildMaidCombatTarget passes to findNearestWildMaid as a literal
     * 10.0.
     */
    private static final double WILD_MAID_SCAN_RANGE = 10.0;
    /**
     * 3 blocks squared (9.0). Inside this distance the wild-maid and arena combat code stops
     * pathing and swings instead.
     */
    private static final double WILD_MAID_ATTACK_RANGE_SQ = 3.0 * 3.0;
    /**
     * 20 ticks = 1 second between wild-maid hits.
     */
    private static final long WILD_MAID_ATTACK_INTERVAL_TICKS = 20L;
    /**
     * 64 blocks. Squared, it gives 4096, the literal manageFightArenaCombat uses for both its
     * player-proximity and target-distance checks.
     */
    private static final double FIGHT_ARENA_RANGE = 64.0;
    private static final double FIGHT_ARENA_RANGE_SQ = FIGHT_ARENA_RANGE * FIGHT_ARENA_RANGE;
    private static final double FIGHT_ARENA_ATTACK_RANGE_SQ = 3.0 * 3.0;
    private static final long FIGHT_ARENA_ATTACK_INTERVAL_TICKS = 20L;

    // ================================================================
    //  常量
    // ================================================================

    private static final Random RANDOM = new Random();
    /**
     * UUIDs of players who switched fight mode on through enableFightMode. While the set is
     * non-empty, each maid ticking within 64 blocks of one of these players picks random nearby
     * maids to attack; disableFightMode takes the player out again. It is one plain HashSet shared
     * by all maids.
     */
    private static final Set<UUID> FIGHT_MODE_PLAYERS = new HashSet<>();

    /**
     * One entry is picked at random when loneliness starts and again every speakInterval while the
     * owner stays away; each is broadcast and shown as a bubble.
     */
    private static final List<Component> LONELY_MESSAGES = List.of(
            Component.literal("主人...(\u3063\ufe4fc)，酒狐好想你(\u2565\u2038\u2565)"),
            Component.literal("主人怎么不见了"),
            Component.literal("主人，你在哪(｡╯︵╰｡)..."),
            Component.literal("主人别丢下酒狐好不好( ; ω ; )...")
    );

    /**
     * Picked at random by exitLoneliness when the owner comes back within exitRange.
     */
    private static final List<Component> WELCOME_MESSAGES = List.of(
            Component.literal("主人欢迎回来(＾▽＾)"),
            Component.literal("主人你终于回来啦(* ^ ω ^)~"),
            Component.literal("酒狐终于见到主人啦，主人daisuki~＼(≧▽≦)／")
    );

    /**
     * Said when a player has held a diamond sword near the maid for the configured watch time.
     */
    private static final List<Component> BAOTOU_MESSAGES = List.of(
            Component.literal("对不起，主人...请不要惩罚我(((;\u2299\ufe4f;)))"),
            Component.literal("主人...我会好好努力的...请不要打我( ; ω ; )...")
    );

    /**
     * Said by tryTriggerFearEvent when the maid is healthy but has low heart, and covers her head
     * near a player.
     */
    private static final List<Component> FEAR_EVENT_MESSAGES = List.of(
            Component.literal("对不起...主人请不要伤害我..."),
            Component.literal("对不起对不起...酒狐知道错了(´;︵;`)....")
    );

    /**
     * Said by tryTriggerBegForMercyTalk while health is at or below the configured percentage, at
     * most once per configured interval.
     */
    private static final String[] BEG_FOR_MERCY_TEXTS = {
            "饶了我吧~",
            "求求你不要伤害我(´;︵;`)",
            "对不起~对不起~请饶了我吧~"
    };

    /**
     * Said once, when tryTriggerEscapeEvent starts the run away from the nearest player.
     */
    private static final Component ESCAPE_EVENT_MESSAGE = Component.literal("对不起~对不起~请饶了我吧~主人大人...");

    /**
     * Request lines for activeRequestType 1; the matching thank-you list is used by
     * resolveAutoRequestPetHead.
     */
    private static final List<Component> PET_HEAD_REQUEST_MESSAGES = List.of(
            Component.literal("主人，请摸摸酒狐的头吧～"),
            Component.literal("想要主人的摸摸～"),
            Component.literal("主人，酒狐需要补充狗修金撒嘛能量啦～")
    );

    /**
     * Said when the pet-head request is fulfilled through resolveAutoRequestPetHead.
     */
    private static final List<Component> PET_HEAD_THANK_YOU_MESSAGES = List.of(
            Component.literal("谢谢狗修金撒嘛"),
            Component.literal("狗修金能量补充完毕～"),
            Component.literal("最喜欢主人大人啦～")
    );

    /**
     * Request lines for activeRequestType 2 (hug).
     */
    private static final List<Component> HUG_REQUEST_MESSAGES = List.of(
            Component.literal("主人，请抱抱酒狐的吧～"),
            Component.literal("想要主人的抱抱～"),
            Component.literal("主人，酒狐需要补充狗修金撒嘛能量啦～")
    );

    /**
     * Said by resolveAutoRequestHug when the hug request is fulfilled.
     */
    private static final List<Component> HUG_THANK_YOU_MESSAGES = List.of(
            Component.literal("谢谢狗修金撒嘛"),
            Component.literal("狗修金能量补充完毕～"),
            Component.literal("最喜欢主人大人啦～")
    );

    /**
     * Request lines for activeRequestType 3. The maid turns to the owner's yaw while saying one.
     */
    private static final List<Component> TAIL_BRUSH_REQUEST_MESSAGES = List.of(
            Component.literal("主人，请给酒狐梳尾巴吧～"),
            Component.literal("想要被主人摸尾巴啦～"),
            Component.literal("主人，不介意的话可以摸一下酒狐的尾巴哦～")
    );

    /**
     * Said by resolveAutoRequestTailBrush, after speed and animation have been restored.
     */
    private static final List<Component> TAIL_BRUSH_THANK_YOU_MESSAGES = List.of(
            Component.literal("谢谢狗修金撒嘛"),
            Component.literal("酒狐的尾巴好舒服～"),
            Component.literal("最喜欢主人大人摸尾巴啦～")
    );

    /**
     * Said when the show-off request (type 4) starts.
     */
    private static final List<Component> SHOW_OFF_MESSAGES = List.of(
            Component.literal("主人喜欢这个吗"),
            Component.literal("主人，酒狐给你摇尾巴啦～")
    );

    /**
     * Said when the sleep request (type 5) starts in tryTriggerSleepEvents.
     */
    private static final List<Component> SLEEP_REQUEST_MESSAGES = List.of(
            Component.literal("主人，我可以睡觉吗\u053e\u2038\u053e"),
            Component.literal("主人，我好困，眼睛...要...睁不开了...")
    );

    /**
     * Said when the hunger request (type 6) starts in tryTriggerFoodEvents.
     */
    private static final List<Component> HUNGER_MESSAGES = List.of(
            Component.literal("主人，我好饿..."),
            Component.literal("主人，可以给点好吃的吗？"),
            Component.literal("主人大人，酒狐肚子开始叫了～")
    );

    /**
     * Spoken by tryTriggerExtremeEvents only while the food stat is exactly 0, at most once per
     * starvingSpeechCooldown.
     */
    private static final String[] STARVING_SPEECH_TEXTS = {
            "主人...我、我好饿...早上到现在都蛋糕...肚一直在咕咕叫..您能不能给我一点吃的呀..啊、不给也没关系...我还能忍...(低头摸着肚子，小声嘀咕)",
            "主人不想给也没关系(；ω；`)，只要别丢下我...为了主人酒狐什么都会做的(×⌓×)"
    };

    /**
     * Spoken while the sleep stat is exactly 0, alongside the periodic damage from the same
     * method.
     */
    private static final String[] SUDDEN_DEATH_SPEECH_TEXTS = {
            "主人...我太累了，眼睛睁不开了。就让我歇会儿，求你了(\u2565\ufe4f\u2565)...",
            "主人...酒狐...要...坚持不住了(\u00d7\ufe4f\u00d7)....",
            "好痛啊，主人大人...求求你.....(´;︵;`)"
    };

    /**
     * Pink chat lines while sleep is at or below sleepLowThreshold, each on its own cooldown.
     */
    private static final String[] SLEEP_LOW_TALK_TEXTS = {
            "好想睡觉\u053e\u2038\u053e",
            "好困啊zzz，主人大人...",
            "眼睛要睁不开了～Zzz"
    };

    /**
     * Pink chat lines while sleep is at or above sleepHighThreshold.
     */
    private static final String[] SLEEP_HIGH_TALK_TEXTS = {
            "今天也是元气满满的一天",
            "今天也会好好努力的～\ufbed( \u1421 \u02c3 \u17d7 \u02c2 \u1421 )\ufbed"
    };

    // 喂食提醒聊天文本（三条，随机触发，纯文字不加前缀）
    private static final String[] FOOD_LOW_TALK_TEXTS = {
            "好想吃好吃的～\u053e\u2038\u053e",
            "肚子好饿\u053e\u2038\u053e～",
            "好想吃蛋糕～"
    };

    /**
     * Pink chat lines while food is at or above foodHighThreshold.
     */
    private static final String[] FOOD_HIGH_TALK_TEXTS = {
            "吃饱饱＼（＾▽＾）／～",
            "幸福的味道～",
            "肚子饱饱的～"
    };

    /**
     * Pink chat lines while heart is at or below heartLowThreshold.
     */
    private static final String[] HEART_LOW_TALK_TEXTS = {
            "好难过 ( \u00b4\u2022\u0329\u02c7\u2022\u0329` )",
            "不想说话..."
    };

    /** 全属性超高Buff触发时的台词 */
    private static final String[] ALL_HIGH_BUFF_MESSAGES = {
            "主人的力量！",
            "有主人在身边，酒狐就是无敌哒！"
    };

    /** 雷雨天恐惧事件台词 */
    private static final String[] THUNDER_FEAR_MESSAGES = {
            "主人，酒狐好害怕...",
            "主人，打雷好可怕(｡>\ufe4f<｡)~"
    };

    private static final String THUNDER_THANK_YOU_TEXT = "谢谢主人大人，酒狐不怕了~";

    private static final String THUNDER_NO_BED_TEXT = "主人...我可以睡在你旁边吗(｡>\ufe4f<｡)~";

    private static final String TOGETHER_SLEEP_MESSAGE = "最喜欢主人大人了(っ> ᵕ <)っ";

    /**
     * Said by tryTriggerDarknessHeartDecrease when the light at eye height is below 4 and the maid
     * loses 2 heart.
     */
    private static final String[] DARKNESS_HEART_MESSAGES = {
            "主人，四周怎么黑呜呜的~酒狐害怕o(>\ufe4f<)o",
            "主人...酒狐怕黑...",
            "主人你在哪...这里好黑...好可怕(;へ:)..."
    };

    /**
     * Shown as a black bubble, with no chat broadcast, when another tamed maid is nearby and the
     * heart cooldown has ended.
     */
    private static final String[] OTHER_TAMED_MAID_MESSAGES = {
            "你好呀",
            "为了主人，一起努力吧",
            "嘿嘿，等会要去厨房偷吃点心吗？",
            "今天也请多指教啦"
    };

    private static final String[] JEALOUSY_MESSAGES = {
            "喂！那边那个女仆，主人是我一个人的！不许你靠近他，再敢过来我就不客气了！哼！",
            "喂！那边那个，这里不欢迎你！主人是我酒狐专属的，谁也别想抢！再不走我要发脾气啦！哼！",
            "哼！那个女仆别以为我没看到你！主人是我酒狐的，你休想靠近一步！我的尾巴可不是装饰品！快走开！"
    };

    /**
     * Repeated every 300 ticks while the overeating event is active.
     */
    private static final String[] OVER_EATING_SPEECH_TEXTS = {
            "肚子怎么涨涨的，我好害怕",
            "对不起，我再也不敢偷吃了，主人救救我",
            "肚子好涨...好痛啊"
    };

    /**
     * Said when the choke event starts, and then every chokeEventSpeechCooldown seconds while it
     * lasts.
     */
    private static final String[] CHOKE_MESSAGES = {
            "对不起，主人，好痛啊",
            "对不起，主人大人，求求你原谅我",
            "主人大人放过我吧，要窒息了",
            "求求你主人大人"
    };

    /**
     * Said by each tamed maid near a maid that a player kills or starts choking; shown as a red
     * bubble.
     */
    private static final String[] WITNESS_KILL_MESSAGES = {
            "主人，这个女仆的铃铛碎的声音听得我好疼...",
            "主人...这个女仆是做错了什么吗，为什么要这样对她...",
            "主人，会对我好好的是吗...酒狐害怕..."
    };

    /**
     * Said when the gohei dance starts; the chosen index is also kept in goheiDanceMessageIndex.
     */
    private static final String[] GOHEI_DANCE_MESSAGES = {
            "给主人跳舞啦~",
            "主人，快看我快看我~"
    };

    /**
     * Repeated every 30 seconds while isMaidTrapped stays true.
     */
    private static final String[] JIJIJI_MESSAGES = {
            "主人，快来救救我啦~",
            "主人，人家被困住了啦~",
            "主人可以来救救我么(\u2565\ufe4f\u2565)"
    };

    // ==================== 问吃的 ====================

    private static final String[] ASK_FOOD_MESSAGES = {
            "主人，你有吃的吗",
            "主人，你有蛋糕吗"
    };

    private static final String ASK_FOOD_END_MESSAGE = "原来主人也没吃的呀...";

    // ==================== 拿零食 ====================

    private static final String[] SNACK_CABINET_FOUND_MESSAGES = {
            "嘿嘿，找到零食啦～",
            "发现零食！"
    };

    /**
     * Said when processSnackCabinetSearch finds no food item in the cabinet; the event then ends
     * without eating.
     */
    private static final String[] SNACK_CABINET_EMPTY_MESSAGES = {
            "主人，这个柜子没有吃的\u053e\u2038\u053e",
            "放点吃的嘛～主人～"
    };

    // ==================== 应该睡觉 ====================

    private static final String[] GO_TO_BED_MESSAGES = {
            "休息一下",
            "好累，休息一下"
    };

	/**
	 * Name of the boolean in the maid's persistent data that marks her lonely. enterLoneliness
	 * writes it, exitLoneliness removes it, and onMaidTick reads it to rebuild isLonely after the
	 * in-memory state was lost. Those sites spell the same text out as a literal, so a rename must
	 * change them too.
	 */
	private static final String LONELY_PERSIST_KEY = "maid_cute_activity:lonely";
	/**
	 * Said when a player hits the maid while she sits beside the bed in phase 2 of the go-to-bed
	 * event, just before she runs off.
	 */
	private static final String[] GO_TO_BED_APOLOGY_MESSAGES = {
		"对不起，我会好好工作的",
		"啊啊啊，我错了主人大人，别打我...",
		"对不起主人大人，别打我，我会努力的..."
	};
	/**
	 * Said when phase 1 of the go-to-bed event times out before the maid reaches the bed.
	 */
	private static final String[] GO_TO_BED_NO_BED_MESSAGES = {
		"找不到床了...",
		"这里没有床..."
	};
	private static final String[] BED_SEARCH_NO_BED_MESSAGES = {
		"找不到床了...",
		"这里没有床..."
	};
	/**
	 * Opening lines of the self-reliance food raid. getSelfRelianceMessage replaces the
	 * #MAID_MODEL_NAME# placeholder with the model's display name.
	 */
	private static final String[] SELF_RELIANCE_MESSAGES_TEMPLATE = {
		"唔唔...好饿\u053e\u2038\u053e，#MAID_MODEL_NAME#只能自力更生了！",
		"悄悄的...悄悄的...",
		"千万不能被主人发现了..."
	};
	/**
	 * Said when a player's hit during self-reliance turns into the panic flight.
	 */
	private static final String[] SELF_RELIANCE_PANIC_MESSAGES = {
		"对不起，我会好好工作的",
		"啊啊啊，我错了主人大人，别打我...",
		"对不起主人大人，别打我，我会努力的..."
	};
	// 每个女仆独立的计数状态，key 为女仆 UUID
	/**
	 * Static, so one LonelinessState per UUID is shared across the whole game session.
	 *
	 * Per-maid state keyed by UUID. An entry lives until the maid dies or is no longer found in
	 * any loaded level.
	 *
	 * One state per maid, keyed by the maid's UUID.
	 *
	 * Per-maid event state keyed by entity UUID. An entry is dropped when the maid dies from
	 * overeating, so later lookups for that UUID must cope with a missing entry.
	 *
	 * 按女仆 UUID 存储的孤独状态。
	 */
	private static final Map<UUID, LonelinessState> STATES = new HashMap<>();

    /**
     * Per-tick driver; order matters. Client ticks and dead maids leave first. Then a chain of
     * external handlers either take over completely (return) or allow only a small subset (choke,
     * wild combat, pet and hug timers). When none is active, the full sequence runs: timers
     * advance every tick and new events are rolled on ticks divisible by 100. Untamed maids stop
     * after the combat section.
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // All state is kept for server entities only; client-side ticks return before STATES is
        // looked at.
        if (maid.level().isClientSide()) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) maid.level();
        UUID maidId = maid.getUUID();
        long gameTime = serverLevel.getGameTime();

        // 定期清理已不存在于任何维度的女仆状态
        if (gameTime % 200 == 0) {
            // Every 200 ticks (10 seconds), drops entries whose UUID no longer resolves in any
            // level of the server, at one lookup per entry per level. It runs inside whichever
            // maid ticks on that game time, and every maid does, so it can run several times
            // within the same tick.
            STATES.entrySet().removeIf(e -> {
                for (ServerLevel lvl : serverLevel.getServer().getAllLevels()) {
                    if (lvl.getEntity(e.getKey()) != null) return false;
                }
                return true;
            });
        }

        // A dead maid's entry is simply dropped here. Restoring speed and ending events is left to
        // onMaidDeath.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // flatten 期间: 跳过其它逻辑，仅继续推进 choke 事件
        if (FlattenHandler.isFlattenActive(maid)) {
            // During flatten only the choke event keeps running. The lookup uses get, so a maid
            // with no entry yet gets none created here.
            LonelinessState flatState = STATES.get(maidId);
            if (flatState != null) {
                manageChokeEvent(maid, flatState, gameTime);
            }
            return;
        }

        // pullear 受伤状态: 跳过其它事件，仅继续推进野女仆战斗
        if (PullearHandler.isPullearActive(maid)) {
            // While PullearHandler or WbhurtHandler is active, only the wild-maid chase continues
            // and other timers are not advanced. Because timers store absolute end ticks, any that
            // passed meanwhile expire on the first normal tick afterwards.
            LonelinessState pulState = STATES.get(maidId);
            if (pulState != null && !FlattenHandler.isFlattenActive(maid)) {
                manageWildMaidCombat(maid, pulState, gameTime);
            }
            return;
        }
        // wbhurt 受伤状态: 与 pullear 处理一致
        if (WbhurtHandler.isWbhurtActive(maid)) {
            LonelinessState wbState = STATES.get(maidId);
            if (wbState != null && !FlattenHandler.isFlattenActive(maid)) {
                manageWildMaidCombat(maid, wbState, gameTime);
            }
            return;
        }
        // 夜晚狼袭期间跳过其它逻辑
        if (NightRaidHandler.isNightRaidActive(maid)) {
            return;
        }
        // Each of these external handlers takes the maid over completely: the tick returns before
        // any state is created or advanced.
        if (BrushHandler.isBrushActive(maid)) {
            return;
        }
        if (HoldHandHandler.isHoldHandActive(maid)) {
            return;
        }
        if (BrushRequestHandler.isBrushRequestActive(maid)) {
            return;
        }
        if (GiftHandler.isGiftActive(maid)) {
            return;
        }

        // 雷雨安慰事件的触发判定在 hang/hang_type/leash 之外独立执行
        if (!HangMaidHandler.isHangActive(maid) && !HangTypeHandler.isHangTypeActive(maid)
                && !LeashHandler.isLeashActive(maid)) {
            // The thunder trigger runs ahead of the remaining external checks. It creates the
            // entry with lastSeenOwnerTick set to now, so the loneliness timeout counts from the
            // first tick the maid was seen rather than from tick 0.
            LonelinessState thunderState = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
            // Rolled every 100 ticks, only while the maid is not lonely and has a living owner;
            // tryTriggerThunderComfortEvent does its own weather, cooldown and heart checks.
            if (gameTime % 100 == 0 && !thunderState.isLonely) {
                LivingEntity thunderOwner = maid.getOwner();
                if (thunderOwner != null && thunderOwner.isAlive()) {
                    tryTriggerThunderComfortEvent(maid, thunderState, gameTime);
                }
            }
        }
        // Companion and sleep-with-you modes only run the pet-head and hug timers. A pet or hug
        // still ends on time there, and the maid keeps looking at her owner while it plays.
        if (CompanionHandler.isCompanionActive(maid)) {
            // 陪睡角色: 仅处理摸头/拥抱
            LonelinessState compState = STATES.get(maidId);
            // get then computeIfAbsent. An entry created here starts with lastSeenOwnerTick 0,
            // unlike the other creation sites, which seed it with the current tick.
            if (compState == null) {
                compState = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
            }
            managePetHeadAndHugWhileCompanionSleeping(maid, compState, gameTime);
            return;
        }
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) {
            // 哄睡角色: 与陪睡角色行为一致
            LonelinessState swState = STATES.get(maidId);
            if (swState == null) {
                swState = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
            }
            managePetHeadAndHugWhileCompanionSleeping(maid, swState, gameTime);
            return;
        }
        // From here down an active handler still returns before anything else, but only after the
        // thunder trigger above. Thunder comfort can therefore start on a tick whose management is
        // then skipped.
        if (FleeHandler.isFleeActive(maid)) {
            return;
        }
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) {
            return;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            return;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            return;
        }
        if (MercyHandler.isMercyActive(maid)) {
            return;
        }
        if (MaidBellHandler.isBeggingActive(maid)) {
            return;
        }
        if (MaidBellHandler.isLostBellActive(maid)) {
            return;
        }
        if (MaidBellHandler.isPullbackActive(maid)) {
            return;
        }
        if (BegFoodHandler.isBegFoodActive(maid)) {
            return;
        }
        if (EatTogetherHandler.isEatTogetherActive(maid)) {
            return;
        }
        if (ComfortOwnerHandler.isComfortOwnerActive(maid)) {
            return;
        }
        // While leashed, the maid runs a reduced set: choke, wild combat, cleanwb timing and
        // pet/hug timers. If the owner is alive and she is not lonely, a running request and dance
        // are also managed. No tryTrigger method is called, so nothing new starts on a leash.
        if (LeashHandler.isLeashActive(maid)) {
            // 被牵角色: 仅推进 choke、战斗、清洗伤口动画、摸头/拥抱以及主动请求和御币舞
            LonelinessState leashState = STATES.get(maidId);
            if (leashState != null) {
                manageChokeEvent(maid, leashState, gameTime);
                manageWildMaidCombat(maid, leashState, gameTime);
                manageCleanwbAnimation(maid, leashState, gameTime);
                if (ModConfig.CONFIG.petHeadEnabled.get()) {
                    // The pet-head animation is started elsewhere. Its timer begins on the first
                    // tick this code sees PET_HEAD_ANIM_ID with no end tick, and
                    // restorePetHeadAnim clears both once 52 ticks have passed.
                    if (maid.animationId == PET_HEAD_ANIM_ID && leashState.petHeadAnimEndTick < 0) {
                        leashState.petHeadAnimEndTick = gameTime + 52; // 摸头动画 52 ticks
                    }
                    if (leashState.petHeadAnimEndTick >= 0) {
                        if (gameTime >= leashState.petHeadAnimEndTick) {
                            restorePetHeadAnim(maid, leashState);
                        } else {
                            // 动画期间每 tick 重设视线朝向主人
                            LivingEntity petHeadOwner = maid.getOwner();
                            if (petHeadOwner != null && petHeadOwner.isAlive()) {
                                maid.getLookControl().setLookAt(petHeadOwner);
                            }
                        }
                    }
                }
                // Same pattern for the hug animation, with a 50-tick window.
                if (ModConfig.CONFIG.hugEnabled.get()) {
                    if (maid.animationId == HUG_ANIM_ID && leashState.hugAnimEndTick < 0) {
                        leashState.hugAnimEndTick = gameTime + 50; // 拥抱动画 50 ticks
                    }
                    if (leashState.hugAnimEndTick >= 0) {
                        if (gameTime >= leashState.hugAnimEndTick) {
                            restoreHugAnim(maid, leashState);
                        } else {
                            // 动画期间每 tick 重设视线朝向主人
                            LivingEntity hugOwner = maid.getOwner();
                            if (hugOwner != null && hugOwner.isAlive()) {
                                maid.getLookControl().setLookAt(hugOwner);
                            }
                        }
                    }
                }
                LivingEntity leashOwner = maid.getOwner();
                if (leashOwner != null && leashOwner.isAlive() && !leashState.isLonely) {
                    manageActiveRequests(maid, leashState, leashOwner, gameTime);
                    manageGoheiDanceEvent(maid, leashState, gameTime);
                }
            }
            return;
        }
        if (MoreExpressionHandler.isMoreExpressionActive(maid)) {
            return;
        }
        if (AfraidWeaponHandler.isAfraidWeaponActive(maid)) {
            return;
        }

        // Main-path entry creation. lastSeenOwnerTick starts at the current tick, so a freshly
        // seen maid waits the full noPlayerTimeout before turning lonely.
        LonelinessState state = STATES.computeIfAbsent(maidId, k -> {
            LonelinessState s = new LonelinessState();
            s.lastSeenOwnerTick = gameTime;
            return s;
        });

        // NBT 恢复: 从持久化标记恢复孤独状态
        if (!state.isLonely && maid.getPersistentData().getBoolean("maid_cute_activity:lonely")) {
            // The in-memory entry can be lost while the persistent flag survives (leaving the
            // level, unload, periodic cleanup), so loneliness is rebuilt from the flag.
            // lastSpeakTick is set to now so the next lonely line waits a full interval, and the
            // slowness and weakness effects are applied again.
            state.isLonely = true;
            state.lastSpeakTick = gameTime;
            state.lastSeenOwnerTick = -1;
            applyLonelinessEffects(maid);
        }

        // ===== 巴头事件 =====
        // 附近玩家持续手持钻石剑达到观察时长 -> 播放抱头动画 103 并发送台词
        if (ModConfig.CONFIG.baotouEnabled.get() || state.hitBaotouAnimEndTick >= 0) {
            // Runs while the sword watch is enabled or a hit-baotou window from onLivingDamage is
            // still open, so hit windows still expire when the watch feature is off. Durations are
            // configured in seconds and multiplied by 20.
            int baotouAnimDuration = ModConfig.CONFIG.baotouAnimationDurationSeconds.get();
            int baotouAnimDurationTicks = baotouAnimDuration * 20;
            int baotouCooldownTicks = ModConfig.CONFIG.baotouCooldownSeconds.get() * 20;
            // Expired windows are cleared before the restore check below, which needs all of them
            // closed.
            boolean watchBaotouExpired = state.baotouAnimEndTick >= 0 && gameTime >= state.baotouAnimEndTick;
            if (watchBaotouExpired) {
                state.baotouAnimEndTick = -1;
            }
            boolean hitBaotouExpired = state.hitBaotouAnimEndTick >= 0 && gameTime >= state.hitBaotouAnimEndTick;
            if (hitBaotouExpired) {
                state.hitBaotouAnimEndTick = -1;
            }
            // 所有抱头窗口都结束后才恢复动画
            if ((watchBaotouExpired || hitBaotouExpired) && state.baotouAnimEndTick < 0 && state.hitBaotouAnimEndTick < 0
                    && state.fearBaotouAnimEndTick < 0 && maid.animationId == BAOTOU_ANIM_ID) {
                // Reached only on the tick a watch or hit window closed, with the watch, hit and
                // fear windows all closed and BAOTOU_ANIM_ID still showing.
                if (MaidsitHandler.isInMaidsit(maidId)) {
                    // 仍在 maidsit 中 -> 恢复 102 动画
                    maid.animationId = 102;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
                } else {
                    // 回到待机
                    maid.animationId = 0;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
                }
            }
            // A new sword watch may start only when no watch animation is running, no thunder
            // comfort stage is active and the cooldown is over; a cooldown of -1 means it never
            // triggered.
            if (ModConfig.CONFIG.baotouEnabled.get() && state.baotouAnimEndTick < 0 && state.thunderComfortPhase == 0
                    && !state.thunderComfortLookingForBed && (state.baotouCooldownEndTick < 0 || gameTime >= state.baotouCooldownEndTick)) {
                double baotouRange = ModConfig.CONFIG.baotouRange.get();
                int baotouWatchTimeTicks = ModConfig.CONFIG.baotouWatchTimeSeconds.get() * 20;
                // Any living player in range counts, not only the owner, and the first match in
                // the level's player list wins.
                Player swordHolder = findPlayerHoldingDiamondSword(maid, baotouRange);
                if (swordHolder != null) {
                    // The watch starts on the first tick a sword holder is seen. It fires once
                    // that has held for baotouWatchTime: with 3 seconds, 60 ticks after the start.
                    // A single tick with no holder in range resets it.
                    if (state.baotouWatchStartTick < 0) {
                        state.baotouWatchStartTick = gameTime;
                    } else if (gameTime - state.baotouWatchStartTick >= baotouWatchTimeTicks) {
                        // A configured duration of 0 still sends the line and starts the cooldown,
                        // but plays no animation.
                        if (baotouAnimDuration > 0) {
                            maid.animationId = BAOTOU_ANIM_ID;
                            maid.animationRecordTime = System.currentTimeMillis();
                            NetworkHandler.sendToNearby(maid,
                                    new MaidAnimationPackage(maid.getId(), BAOTOU_ANIM_ID));
                            state.baotouAnimEndTick = gameTime + baotouAnimDurationTicks;
                        }
                        // The cooldown counts from the trigger tick, not from the end of the
                        // animation. A 30 s cooldown with a 5 s animation leaves 25 s after the
                        // animation before the next watch can start.
                        state.baotouCooldownEndTick = gameTime + baotouCooldownTicks;
                        // 重置观察计时
                        state.baotouWatchStartTick = -1;
                        Component baotouMsg = BAOTOU_MESSAGES.get(RANDOM.nextInt(BAOTOU_MESSAGES.size()));
                        broadcastMessage(maid, baotouMsg);
                        showChatBubble(maid, baotouMsg);
                    }
                } else {
                    state.baotouWatchStartTick = -1;
                }
            }
        }

        // ===== YAOWB: 走动停止后播放 104 动画 =====
        if (ModConfig.CONFIG.yaowbEnabled.get()) {
            // The YAOWB animation plays on the change from walking to idle. wasWalking is set
            // while navigation is in progress and consumed on the first idle tick, so it fires
            // once per stop.
            boolean isWalking = maid.getNavigation().isInProgress();
            boolean isSitting = maid.isMaidInSittingPose();
            boolean isSwimming = maid.isVisuallySwimming();
            boolean isNonIdle = isWalking || isSitting || isSwimming;

            // 动画结束或进入非空闲状态时结束动画
            if (state.yaowbAnimEndTick >= 0) {
                // A running YAOWB animation ends at its end tick, or as soon as the maid walks,
                // sits or swims.
                if (gameTime >= state.yaowbAnimEndTick) {
                    interruptYaowbAnim(maid, state);
                } else if (isNonIdle) {
                    interruptYaowbAnim(maid, state);
                }
            }

            if (isWalking) {
                state.wasWalking = true;
            } else if (!isSitting && !isSwimming) {
                // 从走动转为空闲 -> 播放动画
                if (state.wasWalking) {
                    state.wasWalking = false;
                    int yaowbDuration = ModConfig.CONFIG.yaowbAnimationDurationSeconds.get();
                    // Thunder comfort and the sleep and hunger requests (types 5 and 6) suppress
                    // the animation. wasWalking has already been cleared, so a suppressed stop is
                    // not replayed later.
                    if (yaowbDuration > 0 && state.thunderComfortPhase == 0 && !state.thunderComfortLookingForBed
                            && state.activeRequestType != 5 && state.activeRequestType != 6) {
                        // Seconds × 20L keeps the arithmetic in long.
                        state.yaowbAnimEndTick = gameTime + yaowbDuration * 20L;
                        maid.animationId = YAOWB_ANIM_ID;
                        maid.animationRecordTime = System.currentTimeMillis();
                        NetworkHandler.sendToNearby(maid,
                                new MaidAnimationPackage(maid.getId(), YAOWB_ANIM_ID));
                    }
                }
            } else {
                // 坐下/游泳 -> 重置走动标记
                state.wasWalking = false;
            }
        }

        // Beg-for-mercy talk runs for tame and untamed maids alike, every 100 ticks.
        if (gameTime % 100 == 0) {
            tryTriggerBegForMercyTalk(maid, state, gameTime);
        }

        // These managers run every tick for tame and untamed maids, before the tame check further
        // down. The tryTrigger calls that start most of these events sit behind owner checks later
        // on.
        manageChokeEvent(maid, state, gameTime);
        manageCleanwbAnimation(maid, state, gameTime);
        manageAskFoodEvent(maid, state, gameTime);
        manageSnackCabinetEvent(maid, state, gameTime);
        manageGoToBedEvent(maid, state, gameTime);
        // Every 100 ticks: a possible cleanwb animation, and, for untamed maids, a scan for the
        // nearest other untamed maid to attack.
        if (gameTime % 100 == 0) {
            tryTriggerCleanwbEvent(maid, state, gameTime);
            scanWildMaidCombatTarget(maid, state, gameTime);
        }
        // Combat advances every tick. The arena code also clears its target whenever no fight-mode
        // player is near.
        manageWildMaidCombat(maid, state, gameTime);
        manageFightArenaCombat(maid, state, gameTime);
        if (gameTime % 100 == 0) {
            // Every 100 ticks, hostile mobs near an untamed maid that have no living target are
            // pointed at her.
            makeNearbyMonstersTargetMaid(maid);
        }

        // Everything below needs a tamed maid: heart changes, self-feeding, pet and hug,
        // loneliness, greetings, requests and stat effects.
        if (!maid.isTame()) {
            return;
        }

        // Both heart checks run every 100 ticks and keep their own cooldowns.
        if (gameTime % 100 == 0) {
            tryTriggerOtherTamedMaidHeart(maid, state, gameTime);
        }

        if (gameTime % 100 == 0) {
            tryTriggerDarknessHeartDecrease(maid, state, gameTime);
        }

        // Self-reliance advances a running raid every tick and rolls a new one every 100 ticks;
        // self-eat is checked every tick.
        manageSelfRelianceEvent(maid, state, gameTime);
        manageSelfEatEvent(maid, state, gameTime);

        LivingEntity owner = maid.getOwner();

        // 摸头/拥抱动画状态管理
        if (ModConfig.CONFIG.petHeadEnabled.get()) {
            // Main-path pet head. The first tick the animation is seen also resolves any ongoing
            // thunder comfort, ending it with thanks and possibly a bed search.
            if (maid.animationId == PET_HEAD_ANIM_ID && state.petHeadAnimEndTick < 0) {
                state.petHeadAnimEndTick = gameTime + 52; // 摸头动画 52 ticks
                // 雷雨安慰期间被摸头 -> 结束安慰事件
                if (state.thunderComfortPhase > 0) {
                    resolveThunderComfortByInteraction(maid, state, gameTime);
                }
            }
            if (state.petHeadAnimEndTick >= 0) {
                if (gameTime >= state.petHeadAnimEndTick) {
                    restorePetHeadAnim(maid, state);
                } else if (owner != null && owner.isAlive()) {
                    maid.getLookControl().setLookAt(owner);
                }
            }
        }
        // Same as pet head, for the hug animation and its 50-tick window.
        if (ModConfig.CONFIG.hugEnabled.get()) {
            if (maid.animationId == HUG_ANIM_ID && state.hugAnimEndTick < 0) {
                state.hugAnimEndTick = gameTime + 50; // 拥抱动画 50 ticks
                // 雷雨安慰期间被拥抱 -> 结束安慰事件
                if (state.thunderComfortPhase > 0) {
                    resolveThunderComfortByInteraction(maid, state, gameTime);
                }
            }
            if (state.hugAnimEndTick >= 0) {
                if (gameTime >= state.hugAnimEndTick) {
                    restoreHugAnim(maid, state);
                } else if (owner != null && owner.isAlive()) {
                    maid.getLookControl().setLookAt(owner);
                }
            }
        }

        // KUN 动画超时恢复
        if (ModConfig.CONFIG.kunEventEnabled.get()) {
            // KUN_ANIM_ID is set by tryTriggerSleepEvents without a timer. The 700-tick (35
            // second) window starts on the first tick it is seen here. That is the tick after the
            // trigger, because this block runs earlier in onMaidTick than the trigger.
            if (maid.animationId == KUN_ANIM_ID && state.kunAnimEndTick < 0) {
                state.kunAnimEndTick = gameTime + 700; // KUN 动画 700 ticks
            }
            if (state.kunAnimEndTick >= 0 && gameTime >= state.kunAnimEndTick) {
                // 动画超时: 在 maidsit 中回 102, 否则回 0 待机
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
                } else {
                    maid.animationId = 102;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
                }
                state.kunAnimEndTick = -1;
            }
        }

        // Config is in blocks and seconds; seconds become ticks by × 20.
        double detectRange = ModConfig.CONFIG.detectRange.get();
        double exitRange = ModConfig.CONFIG.exitRange.get();
        int noPlayerTimeoutTicks = ModConfig.CONFIG.noPlayerTimeoutSeconds.get() * 20;
        int speakIntervalTicks = ModConfig.CONFIG.speakIntervalSeconds.get() * 20;

        boolean ownerNearby = false;
        // The owner must be alive and in the same level object; an owner in another dimension
        // counts as absent.
        if (owner != null && owner.isAlive() && owner.level() == maid.level()) {
            double distSq = maid.distanceToSqr(owner);
            double detectRangeSq = detectRange * detectRange;
            // Two radii give hysteresis. Inside detectRange the owner counts as present, which
            // refreshes lastSeenOwnerTick and pauses the lonely lines; loneliness only ends inside
            // exitRange. With detect 16 and exit 8, an owner at 12 blocks neither starts nor ends
            // loneliness.
            if (distSq <= detectRangeSq) {
                state.lastSeenOwnerTick = gameTime;
                ownerNearby = true;
                if (state.isLonely) {
                    double exitRangeSq = exitRange * exitRange;
                    if (distSq <= exitRangeSq) {
                        exitLoneliness(maid, state, owner, gameTime);
                    }
                }
            }
        }

        // With the owner away, a maid that is not lonely counts toward noPlayerTimeout, while a
        // lonely one repeats a line each speakInterval. A 300 s timeout becomes lonely 6000 ticks
        // after lastSeenOwnerTick.
        if (!ownerNearby) {
            if (!state.isLonely) {
                long elapsed = gameTime - state.lastSeenOwnerTick;
                if (elapsed >= noPlayerTimeoutTicks) {
                    enterLoneliness(maid, state, gameTime);
                }
            } else {
                long elapsedSinceSpeak = gameTime - state.lastSpeakTick;
                if (elapsedSinceSpeak >= speakIntervalTicks) {
                    Component msg = LONELY_MESSAGES.get(RANDOM.nextInt(LONELY_MESSAGES.size()));
                    broadcastMessage(maid, msg);
                    showChatBubble(maid, msg);
                    state.lastSpeakTick = gameTime;
                }
            }
        }

        // Trap detection runs every tick; see isMaidTrapped for the eight neighbour checks it
        // performs.
        tryTriggerJijijiEvent(maid, state, gameTime);

        // ===== 主人进入问好范围时播放问好动画 100，离开范围后才重置 =====
        if (ModConfig.CONFIG.hiGreetingEnabled.get()) {
            // The greeting is edge-triggered through playerInsideGreetRange. It plays once when
            // the owner enters hiGreetRange, and re-arms only when the owner leaves or is gone.
            double hiGreetRange = ModConfig.CONFIG.hiGreetRange.get();

            // 低血量/漫游/天气动画/雷雨安慰期间不播放
            boolean stateAnimBlocked = LostStateHandler.isLowHpActive(maid)
                    || RaomingHandler.isRaomingActive(maid)
                    || WeatherAnimHandler.isShakeWaterActive(maid)
                    || WeatherAnimHandler.isSohotActive(maid)
                    || state.thunderComfortPhase > 0
                    || state.thunderComfortLookingForBed
                    || state.activeRequestType == 5 || state.activeRequestType == 6;
            if (owner != null && owner.isAlive()) {
                double greetDistSq = maid.distanceToSqr(owner);
                double greetRangeSq = hiGreetRange * hiGreetRange;
                if (greetDistSq <= greetRangeSq) {
                    // While stateAnimBlocked holds, the latch stays false, so an owner still
                    // inside the range when the block lifts is greeted then.
                    if (!stateAnimBlocked && !state.playerInsideGreetRange) {
                        state.playerInsideGreetRange = true;
                        maid.animationId = HI_ANIM_ID;
                        maid.animationRecordTime = System.currentTimeMillis();
                        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), HI_ANIM_ID));
                        // 30 ticks (1.5 s) for the greeting. The reset below only happens if
                        // HI_ANIM_ID is still showing.
                        state.hiGreetEndTick = gameTime + 30;
                    }
                } else {
                    state.playerInsideGreetRange = false;
                }
            } else {
                state.playerInsideGreetRange = false;
            }

            // While the greeting runs, the maid keeps looking at the owner. At the end, idle id 0
            // is sent only if nothing replaced the greeting.
            if (state.hiGreetEndTick >= 0) {
                if (gameTime >= state.hiGreetEndTick) {
                    state.hiGreetEndTick = -1;
                    if (maid.animationId == HI_ANIM_ID) {
                        maid.animationId = 0;
                        maid.animationRecordTime = System.currentTimeMillis();
                        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
                    }
                } else if (owner != null && owner.isAlive()) {
                    maid.getLookControl().setLookAt(owner);
                }
            }
        }

        // ===== 乞食状态管理 =====
        if (state.beggingEndTick >= 0) {
            // beggingEndTick is set by exitLoneliness. The begging pose lasts
            // beggingDurationSeconds, and the maid watches her owner meanwhile.
            if (gameTime >= state.beggingEndTick) {
                maid.setBegging(false);
                state.beggingEndTick = -1;
            } else if (owner != null && owner.isAlive()) {
                // 乞食期间视线锁定主人
                maid.getLookControl().setLookAt(owner);
            }
        }

        // Ask-food, snack cabinet and go-to-bed rolls need a living owner but run even while
        // lonely. Snack cabinet and go-to-bed never use the owner's position.
        if (owner != null && owner.isAlive()) {
            if (gameTime % 100 == 0) {
                tryTriggerAskFoodEvent(maid, state, owner, gameTime);
                tryTriggerSnackCabinetEvent(maid, state, gameTime);
                tryTriggerGoToBedEvent(maid, state, gameTime);
            }
        }

        // Requests and mood events roll only while not lonely, every 100 ticks; an existing
        // request is managed every tick.
        if (owner != null && owner.isAlive()) {
            if (!state.isLonely) {
                if (gameTime % 100 == 0) {
                    tryTriggerRequests(maid, state, owner, gameTime);
                    tryTriggerSleepEvents(maid, state, owner, gameTime);
                    tryTriggerFoodEvents(maid, state, owner, gameTime);
                    tryTriggerEscapeEvent(maid, state, gameTime);
                    tryTriggerSadEvent(maid, state, gameTime);
                    tryTriggerFearEvent(maid, state, gameTime);
                    tryTriggerGoheiDanceEvent(maid, state, owner, gameTime);
                }
                manageActiveRequests(maid, state, owner, gameTime);
            }
        }

        // These managers run whether or not the owner is present, so events started earlier still
        // reach their end ticks.
        manageFearEvent(maid, state, gameTime);
        manageEscapeEvent(maid, state, gameTime);
        manageThunderComfortEvent(maid, state, gameTime);
        // Starvation, sudden-death and overeating damage are checked every tick, each with its own
        // interval.
        tryTriggerExtremeEvents(maid, state, gameTime);
        if (gameTime % 100 == 0) {
            tryTriggerStatTalkEvents(maid, state, gameTime);
            tryApplyStatBuffEffects(maid, state, gameTime);
        }

        // 咬尾动画: 离开坐姿时立即结束，否则到时后恢复
        if (state.tailBitePhase > 0) {
            // The tail-bite animation needs the maid to sit. Leaving both the sitting pose and
            // maidsit ends it at once with idle id 0.
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                state.tailBitePhase = 0;
                state.tailBiteAnimEndTick = -1;
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            } else if (gameTime >= state.tailBiteAnimEndTick) {
                state.tailBitePhase = 0;
                state.tailBiteAnimEndTick = -1;
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }

        if (state.guduAnimEndTick >= 0) {
            // The lonely (gudu) animation ends at its end tick or once the maid sits or swims.
            // interruptGuduAnim also restores the speed saved on entry.
            if (gameTime >= state.guduAnimEndTick) {
                interruptGuduAnim(maid, state);
            } else if (!canPlayGuduAnim(maid)) {
                interruptGuduAnim(maid, state);
            }
        }

        // 伤心事件动画 114 到时恢复
        if (state.sadEventAnimEndTick >= 0 && gameTime >= state.sadEventAnimEndTick) {
            // The animation is reset only if SAD_ANIM_ID still shows; the timer is cleared either
            // way.
            if (maid.animationId == SAD_ANIM_ID) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
            state.sadEventAnimEndTick = -1;
        }

        // Dance and trap managers run late in the normal sequence, so their animation re-asserts
        // override resets made earlier in the same tick.
        manageGoheiDanceEvent(maid, state, gameTime);
        manageJijijiEvent(maid, state, gameTime);

        // 请求类型 5/6 或伤心事件进行中且与其它事件冲突时取消
        if ((state.activeRequestType == 5 || state.activeRequestType == 6 || state.sadEventAnimEndTick >= 0)
                && (hasConflictingInClassEvent(state) || hasConflictingExternalEvent(maid))) {
            // Sleep/hunger requests and the sad animation give way to any other running event.
            // Each tick, if one of them runs alongside an event from hasConflictingInClassEvent or
            // an external handler, they are cancelled. For example, a hi greeting (hiGreetEndTick
            // set) ends a sad animation, since the sad event does not block the greeting.
            cancelSleepHungerSadEvents(maid);
        }
    }

    // ================== 卸载 / 登出清理 ==================

    /**
     * 玩家登出时：取消该玩家名下女仆的进行中事件。
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only maids in the player's current level are found, via level.getEntity; owned maids in
        // other levels keep their events.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // Loops over a snapshot of the keys rather than the live key set.
        for (UUID maidId : new ArrayList<>(STATES.keySet())) {
            if (level.getEntity(maidId) instanceof EntityMaid maid && maid.isOwnedBy(player)) {
                cancelEventsOnUnloadOrLogout(maid);
            }
        }
    }

    /**
     * 女仆离开世界时：取消事件并移除状态。
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Fires whenever a maid leaves a level on the server side. The entry is removed after
        // events are wound down, so cooldowns restart from scratch when she returns. The
        // persistent lonely flag survives, and onMaidTick restores loneliness from it.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        cancelEventsOnUnloadOrLogout(maid);
        STATES.remove(maid.getUUID());
    }

    /**
     * 世界卸载时清空所有状态。
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Any server-level unload clears the whole map, including entries for maids in levels that
        // stay loaded; those maids get fresh entries on their next tick.
        if (event.getLevel().isClientSide()) return;
        STATES.clear();
    }

    /**
     * Ends ask-food, go-to-bed, self-reliance and most request types, each through its own end
     * method, then hands the rest to restoreSpeedAndExitEvents. The overlapping checks there are
     * skipped, because each end method has already reset its phase.
     */
    private static void cancelEventsOnUnloadOrLogout(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        long gameTime = maid.level().getGameTime();
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
        if (state.goToBedPhase > 0) {
            endGoToBedEvent(maid, state);
        }
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }
        // Request types 1, 2, 3, 5 and 6 are cancelled through cancelActiveRequest, which clears
        // begging, restores tail-brush speed, resets the request animation and restores the work
        // task.
        if (state.activeRequestType == 1 || state.activeRequestType == 2 || state.activeRequestType == 3
                || state.activeRequestType == 6 || state.activeRequestType == 5) {
            cancelActiveRequest(maid, state);
        }
        restoreSpeedAndExitEvents(maid, state);
    }

    /**
     * 退出进行中的事件并恢复移动速度；速度仍为0时用保存过的最大速度兜底。
     */
    private static void restoreSpeedAndExitEvents(EntityMaid maid, LonelinessState state) {
        // Accepts null, because onMaidDeath passes STATES.get directly. Each running event is
        // ended through its normal exit so that animation, speed and saved task are restored; a
        // last-resort speed fix follows.
        if (state == null) return;

        long gameTime = maid.level().getGameTime();
        if (state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
        if (state.guduAnimEndTick >= 0L) {
            interruptGuduAnim(maid, state);
        }
        if (state.goheiDanceEndTick >= 0L) {
            interruptGoheiDance(maid, state);
        }
        if (state.fearBaotouAnimEndTick >= 0L) {
            endFearEvent(maid, state);
        }
        if (state.thunderComfortPhase > 0) {
            interruptThunderComfortEvent(maid, state);
        }
        // Tail brush is handled inline: speed comes back from savedSpeedForTailBrush and the work
        // task is restored, without touching the animation.
        if (state.activeRequestType == 3) {
            if (state.savedSpeedForTailBrush > 0.0) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForTailBrush);
            }
            state.activeRequestType = 0;
            state.requestingPlayerId = null;
            restoreWorkMode(maid, state);
        }
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }

        // 速度仍为0：取各事件保存速度中的最大值
        if (maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) <= 0.0) {
            // Fallback when the base speed is still 0 or less: the largest of all saved speeds.
            // End methods that zero their field after restoring (askFoodSavedSpeed,
            // selfRelianceSavedSpeed) contribute 0. A savedSpeed of 0.3 left by the lonely
            // animation, with everything else 0, gives 0.3.
            double fallback = Math.max(state.chokeSavedSpeed,
                    Math.max(state.askFoodSavedSpeed,
                    Math.max(state.savedSpeed,
                    Math.max(state.savedSpeedForGoheiDance,
                    Math.max(state.fearBaotouSavedSpeed,
                    Math.max(state.thunderComfortSavedSpeed,
                    Math.max(state.savedSpeedForTailBrush, state.selfRelianceSavedSpeed)))))));
            if (fallback > 0.0) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(fallback);
            }
        }
    }

    /**
     * Damage handler for the Pre phase, before the damage lands. While any of the listed handlers
     * or the choke event owns the maid, only wild retaliation runs. Otherwise the interrupted
     * events are ended in order, a go-to-bed flight may start, KUN may be interrupted, retaliation
     * runs, and last comes the diamond-sword head-cover reaction.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        // PullearHandler 激活期间：只处理野女仆反击
        if (PullearHandler.isPullearActive(maid)) {
            // Retaliation is the only reaction while these handlers are active; none of the event
            // cancellations further down run.
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // WbhurtHandler 激活期间：只处理野女仆反击
        if (WbhurtHandler.isWbhurtActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // 卡脖子期间：只处理野女仆反击
        if (isChokeActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // HangMaidHandler 激活期间：只处理野女仆反击
        if (HangMaidHandler.isHangActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // HangTypeHandler 激活期间：只处理野女仆反击
        if (HangTypeHandler.isHangTypeActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        UUID maidId = maid.getUUID();
        LonelinessState state = STATES.get(maidId);

        // 任务中被攻击时中断当前任务
        if (state != null && state.activeRequestType != 0) {
            // Any damage at all cancels a running request, including fall or fire damage with no
            // attacker.
            cancelActiveRequest(maid, state);
        }

        // ASK_FOOD 第二阶段被攻击：结束事件
        if (state != null && state.askFoodPhase == 2) {
            // Only phase 2 (begging in place) is ended by damage; walking toward the owner in
            // phase 1 continues.
            endAskFoodEvent(maid, state, false);
        }

        // SNACK_CABINET(零食柜)被攻击：退出事件
        if (state != null && state.snackCabinetPhase > 0) {
            exitSnackCabinetEvent(maid, state);
        }

        // THUNDER_COMFORT(雷声安慰)被攻击：中断事件
        if (state != null && state.thunderComfortPhase > 0) {
            interruptThunderComfortEvent(maid, state);
        }

        // SELF_RELIANCE(自立自强)被攻击：被玩家攻击时，10 tick 后进入恐慌阶段
        if (state != null && state.selfReliancePhase > 0) {
            // A player's hit schedules the panic flight 10 ticks later and remembers the attacker.
            // Any other source ends the raid, including damage with no attacker entity.
            DamageSource source = event.getSource();
            Entity attacker = source.getEntity();
            if (attacker instanceof Player) {
                if (state.selfReliancePanicPhase == 0) {
                    // Each further player hit before the panic starts moves the pending tick to 10
                    // ticks after that hit and replaces the attacker id. Once panicPhase is 1,
                    // hits are ignored here.
                    state.selfReliancePanicPendingTick = ((ServerLevel) maid.level()).getGameTime() + 10L;
                    state.selfReliancePanicAttackerId = attacker.getUUID();
                }
            } else {
                // 非玩家攻击：结束 SELF_RELIANCE 事件
                endSelfRelianceEvent(maid, state, ((ServerLevel) maid.level()).getGameTime());
            }
        }
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // 确保状态存在
        if (state == null) {
            // Created here so the go-to-bed, KUN and hit-baotou checks below can write into it.
            state = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
        }

        // GO_TO_BED 第二阶段被玩家攻击：进入逃跑
        if (state.goToBedPhase == 2 && state.goToBedFleeEndTick < 0) {
            // A player's hit while the maid sits by the bed starts the flight and returns. KUN
            // interruption, retaliation and hit-baotou are skipped for that hit.
            DamageSource goToBedSource = event.getSource();
            Entity goToBedAttacker = goToBedSource.getEntity();
            if (goToBedAttacker instanceof Player) {
                enterGoToBedFlee(maid, state, goToBedAttacker, gameTime);
                return;
            }
        }

        // 坤(108)动画期间被玩家攻击：打断动画
        if (state.kunAnimEndTick >= 0 || maid.animationId == KUN_ANIM_ID) {
            // KUN is interrupted by a player's hit whether its timer has started or only its
            // animation id is showing.
            Entity kunAttacker = event.getSource().getEntity();
            if (kunAttacker instanceof Player) {
                interruptKunEvent(maid, state);
            }
        }

        // 野女仆反击处理
        handleWildMaidRetaliation(maid, event);

        // 被手持钻石剑的玩家攻击：播放被打头动画(103)
        if (!ModConfig.CONFIG.hitBaotouEnabled.get()) return;
        // A duration of 0 or less disables the head-cover reaction.
        int duration = ModConfig.CONFIG.hitBaotouAnimationDurationSeconds.get();
        if (duration <= 0) return;

        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();
        if (!(attacker instanceof Player player)) return;

        // Only a diamond sword in the attacker's main hand triggers the head-cover animation. The
        // window is closed by the baotou block at the top of onMaidTick.
        if (player.getMainHandItem().is(Items.DIAMOND_SWORD)) {
            maid.animationId = BAOTOU_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), BAOTOU_ANIM_ID));
            // (long) duration × 20L: 3 s gives an end 60 ticks after this hit. Another hit during
            // the window restarts it from that hit.
            state.hitBaotouAnimEndTick = gameTime + (long) duration * 20L;

            Component msg = Component.literal("好疼啊主人...请不要打我( ; ω ; )...");
            broadcastMessage(maid, msg);
            showChatBubble(maid, msg);
        }
    }

    // ================== 女仆死亡掉落 ==================

    @SubscribeEvent
    public static void onMaidDeath(LivingDeathEvent event) {
        // On a maid's death: events and speed are restored, configured drops are spawned, and if a
        // player is the killer, nearby tamed maids react. This handler leaves the STATES entry in
        // place.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        // 死亡时恢复速度并退出事件
        restoreSpeedAndExitEvents(maid, STATES.get(maid.getUUID()));

        // 处理掉落物
        if (ModConfig.CONFIG.maidDeathDropsEnabled.get()) {
            // Each configured string is parsed as a resource location. Malformed ids (tryParse
            // returns null) and ids with no registered item are skipped without error; each valid
            // id drops one item.
            List<? extends String> items = ModConfig.CONFIG.maidDeathDropsItems.get();
            for (String itemId : items) {
                ResourceLocation id = ResourceLocation.tryParse(itemId);
                if (id == null) continue;
                BuiltInRegistries.ITEM.getOptional(id).ifPresent(item ->
                        maid.spawnAtLocation(new ItemStack(item), 0));
            }
        }

        // 玩家杀死女仆：通知范围内目击的女仆
        net.minecraft.world.entity.Entity killer = event.getSource().getEntity();
        // Only a player killer makes nearby tamed maids lose heart and speak; a witnessKillRange
        // of 0 or below disables this.
        if (killer instanceof Player killerPlayer) {
            double witnessRange = ModConfig.CONFIG.witnessKillRange.get();
            if (witnessRange > 0) {
                witnessPlayerAction((ServerLevel) maid.level(), killerPlayer, maid, witnessRange);
            }
        }
    }

    // ================== KUN 事件打断 ==================

    /**
     * 中断坤(108)动画，只恢复动画状态。
     */
    private static void interruptKunEvent(EntityMaid maid, LonelinessState state) {
        // 停止计时
        state.kunAnimEndTick = -1L;

        // 恢复动画状态
        if (maid.animationId == KUN_ANIM_ID) {
            // 处于 maidsit 时恢复 102，否则恢复 0
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
    }

    // ================== CHOKE_EVENT ==================

    /**
     * 检查女仆是否处于卡脖子(CHOKE_EVENT)状态。
     */
    public static boolean isChokeActive(EntityMaid maid) {
        // Always false on the client, where STATES is not filled, and for a null maid.
        if (maid == null || maid.level().isClientSide()) return false;
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.chokeEventActive;
    }

    /**
     * 女仆卡脖子状态时，禁止受击击退效果。
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Knockback is cancelled while choked, so hits do not push the maid away from her spot in
        // front of the player.
        if (event.getEntity() instanceof EntityMaid maid && isChokeActive(maid)) {
            event.setCanceled(true);
        }
    }

    /**
     * 切换卡脖子状态。
     */
    public static void toggleChokeEvent(EntityMaid maid, ServerPlayer player) {
        // Each call flips the choke state for this maid. With the feature disabled it returns at
        // once, even for a running choke; manageChokeEvent ends that one on its next run.
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.chokeEventEnabled.get()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        LonelinessState state = STATES.get(maidId);
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
        }

        if (state.chokeEventActive) {
            // 已被卡脖子，退出事件
            exitChokeEvent(maid, state);
        } else {
            // 进入卡脖子事件
            enterChokeEvent(maid, state, player, gameTime);
        }
    }

    /**
     * 取消卡脖子事件。
     */
    public static void cancelChokeEvent(EntityMaid maid) {
        // No-op when no entry exists or no choke is running.
        LonelinessState state = STATES.get(maid.getUUID());
        if (state != null && state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }
    }

    /**
     * 进入卡脖子事件。
     */
    private static void enterChokeEvent(EntityMaid maid, LonelinessState state, ServerPlayer player, long gameTime) {
        // 打断其他事件
        HangMaidHandler.releaseHang(maid);
        // Before choking starts, the other handlers' hang, hang-type, companion, comfort,
        // beg-food, sleep-with-you, mercy and bell events are cancelled. This class's sleep/hunger
        // requests and sad animation are cleared too.
        HangTypeHandler.releaseHangType(maid);
        CompanionHandler.cancelCompanion(maid);
        ComfortOwnerHandler.cancelComfortOwner(maid);
        BegFoodHandler.cancelBegFood(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);
        MercyHandler.cancelMercy(maid);
        MaidBellHandler.cancelBegging(maid);
        MaidBellHandler.cancelLostBell(maid);
        MaidBellHandler.cancelPullback(maid);
        cancelSleepHungerSadEvents(maid);

        // chokePlayerUUID ties the event to one player; manageChokeEvent ends it if that player
        // leaves the maid's level or dies.
        state.chokeEventActive = true;
        state.chokePlayerUUID = player.getUUID();

        // 保存速度并归零
        state.chokeSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        // Base speed is saved in chokeSavedSpeed and held at 0 every tick by manageChokeEvent;
        // exitChokeEvent restores it.
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // 传送到玩家面前
        Vec3 look = player.getLookAngle().normalize();
        // The maid is placed one block ahead of the player, along the horizontal part of the look
        // vector. The vector is normalised in 3D, so looking down shrinks the offset: at 60° down,
        // x and z together have length 0.5.
        double tpX = player.getX() + look.x;
        double tpY = player.getY();
        double tpZ = player.getZ() + look.z;
        maid.teleportTo(tpX, tpY, tpZ);
        maid.getNavigation().stop();

        // 播放卡脖子动画（118），Flatten 激活时不播放
        if (!FlattenHandler.isFlattenActive(maid)) {
            maid.animationId = CHOKE_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), CHOKE_ANIM_ID));
        }

        // 重置计时器
        state.chokeLastDamageTick = gameTime;
        // All three timers start now, so the first periodic damage, line and sound each come one
        // full interval later. An opening line and sound are played immediately.
        state.chokeLastSpeechTick = gameTime;
        state.chokeLastLoadingSoundTick = gameTime;
        LoadingMiddleSounds.playRandom(maid);

        // 立即说一句话
        String rawText = CHOKE_MESSAGES[RANDOM.nextInt(CHOKE_MESSAGES.length)];
        broadcastMessage(maid, Component.literal(rawText));
        showChatBubble(maid, Component.literal(rawText));

        // 扣2心
        MaidStatsHandler.addHeart(maid, -2);

        // 通知范围内目击的女仆
        double witnessRange = ModConfig.CONFIG.witnessKillRange.get();
        // Witnesses are found with the same witnessKillRange used for kills.
        if (witnessRange > 0) {
            witnessPlayerAction((ServerLevel) maid.level(), player, maid, witnessRange);
        }
    }

    /**
     * 退出卡脖子事件。恢复移动速度和动画。
     */
    private static void exitChokeEvent(EntityMaid maid, LonelinessState state) {
        // Clears all choke fields and restores chokeSavedSpeed unconditionally, so it relies on
        // enterChokeEvent having saved a speed first.
        state.chokeEventActive = false;
        state.chokePlayerUUID = null;
        state.chokeLastDamageTick = -1L;
        state.chokeLastSpeechTick = -1L;
        state.chokeLastLoadingSoundTick = -1L;

        // 恢复移动速度
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.chokeSavedSpeed);

        // 恢复动画（仅在卡脖子动画还在播放时才清除，防止覆盖其他动画）
        if (maid.animationId == CHOKE_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * 卡脖子事件每tick管理。
     * - 保持在玩家面前并禁止移动
     * - 定时扣血
     * - 定时说随机话
     * - 每4秒播放一段 loadingMiddle 语音
     * - 功能关闭、女仆死亡、玩家不在或死亡时退出
     */
    private static void manageChokeEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // Per-tick choke driver; returns at once when no choke is running.
        if (!state.chokeEventActive) return;

        // 功能关闭时自动退出
        if (!ModConfig.CONFIG.chokeEventEnabled.get()) {
            exitChokeEvent(maid, state);
            return;
        }

        // 女仆死亡时自动退出
        if (!maid.isAlive()) {
            exitChokeEvent(maid, state);
            return;
        }

        // 玩家UUID无效时退出
        if (state.chokePlayerUUID == null) {
            exitChokeEvent(maid, state);
            return;
        }
        // getPlayerByUUID searches only the maid's level. The player changing dimension ends the
        // choke, just as logging out or dying does.
        Player player = maid.level().getPlayerByUUID(state.chokePlayerUUID);
        if (player == null || !player.isAlive()) {
            // 玩家不在当前世界或已死亡时退出
            exitChokeEvent(maid, state);
            return;
        } else {
            // 保持卡脖子动画（Flatten 激活时不播放）
            if (!FlattenHandler.isFlattenActive(maid) && maid.animationId != CHOKE_ANIM_ID) {
                // CHOKE_ANIM_ID is re-asserted each tick unless FlattenHandler reports flatten
                // active.
                maid.animationId = CHOKE_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), CHOKE_ANIM_ID));
            }

            // Speed is forced to 0 and navigation stopped every tick, not only on entry.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            maid.getNavigation().stop();

            Vec3 look = player.getLookAngle().normalize();
            double tpX = player.getX() + look.x;
            double tpY = player.getY();
            double tpZ = player.getZ() + look.z;
            // The maid is teleported only when more than 0.5 blocks (0.25 squared) from the spot,
            // so small drift does not resend her position each tick.
            if (maid.distanceToSqr(tpX, tpY, tpZ) > 0.25) {
                maid.teleportTo(tpX, tpY, tpZ);
            }
        }

        // 定时扣血
        int damageIntervalTicks = ModConfig.CONFIG.chokeEventDamageIntervalSeconds.get() * 20;
        // An interval of 0 turns periodic damage off. With a 2 s interval (40 ticks), damage lands
        // at entry + 40, entry + 80, and so on.
        if (damageIntervalTicks > 0 && gameTime - state.chokeLastDamageTick >= damageIntervalTicks) {
            state.chokeLastDamageTick = gameTime;
            int damageAmount = ModConfig.CONFIG.chokeEventDamageAmount.get();
            // Generic damage of chokeEventDamageAmount; hurtTime is zeroed right after.
            maid.hurt(maid.damageSources().generic(), damageAmount);
            maid.hurtTime = 0; // 清除受击动画
            // If that damage killed the maid, the event ends here, before any speech or sound.
            if (!maid.isAlive()) {
                exitChokeEvent(maid, state);
                return;
            }
        }

        // 定时说话
        int speechCooldownTicks = ModConfig.CONFIG.chokeEventSpeechCooldownSeconds.get() * 20;
        // Speech works like damage: 0 disables it, otherwise one line per interval.
        if (speechCooldownTicks > 0 && gameTime - state.chokeLastSpeechTick >= speechCooldownTicks) {
            state.chokeLastSpeechTick = gameTime;
            String rawText = CHOKE_MESSAGES[RANDOM.nextInt(CHOKE_MESSAGES.length)];
            broadcastMessage(maid, Component.literal(rawText));
            showChatBubble(maid, Component.literal(rawText));
        }

        // 每4秒播放 loadingMiddle 随机一段语音
        if (gameTime - state.chokeLastLoadingSoundTick >= 4 * 20L) {
            // A loadingMiddle sound every 80 ticks (4 seconds), whatever the config says.
            state.chokeLastLoadingSoundTick = gameTime;
            LoadingMiddleSounds.playRandom(maid);
        }
    }

    // ================== 黑暗减心 ==================

    /**
     * 判断女仆是否坐在野餐垫上。
     */
    private static boolean isSittingOnPicnicMat(EntityMaid maid) {
        // True when the maid rides an EntitySit whose joy type name equals that of
        // Type.ON_HOME_MEAL.
        Entity ridden = maid.getVehicle();
        return ridden instanceof EntitySit sit && Type.ON_HOME_MEAL.getTypeName().equals(sit.getJoyType());
    }

    /**
     * 判断女仆是否坐在五子棋棋盘上。
     */
    private static boolean isSittingOnBoardGame(EntityMaid maid) {
        // Same test against Type.GOMOKU.
        Entity ridden = maid.getVehicle();
        return ridden instanceof EntitySit sit && Type.GOMOKU.getTypeName().equals(sit.getJoyType());
    }

    /**
     * 黑暗减心：坐在野餐垫或棋盘上时不触发；
     * 否则亮度<=3且冷却结束时扣2心。
     */
    private static void tryTriggerDarknessHeartDecrease(EntityMaid maid, LonelinessState state, long gameTime) {
        // 坐在野餐垫上则不触发
        if (isSittingOnPicnicMat(maid)) return;

        // 坐在棋盘上则不触发
        if (isSittingOnBoardGame(maid)) return;

        // 检查亮度
        BlockPos pos = BlockPos.containing(maid.getX(), maid.getEyeY(), maid.getZ());
        // Light is sampled at the block containing the maid's eyes. The larger of the stored sky
        // and block light values counts, and only 0 to 3 is dark.
        int sky = maid.level().getLightEngine().getLayerListener(LightLayer.SKY).getLightValue(pos);
        int block = maid.level().getLightEngine().getLayerListener(LightLayer.BLOCK).getLightValue(pos);
        int brightness = Math.max(sky, block);
        if (brightness >= 4) return;

        // 检查冷却
        int cooldownTicks = ModConfig.CONFIG.darknessHeartCooldownSeconds.get() * 20;
        // The cooldown is only checked and set once darkness is confirmed; -1 means it never
        // fired.
        if (state.darknessHeartCooldownEnd >= 0 && gameTime < state.darknessHeartCooldownEnd) return;

        // 触发减心
        state.darknessHeartCooldownEnd = gameTime + cooldownTicks;
        // Two heart points are taken each time. Checked every 5 s with a 60 s cooldown, a maid
        // left in the dark loses 2 per minute.
        MaidStatsHandler.addHeart(maid, -2);

        // 播放粉色气泡和聊天广播
        String rawText = DARKNESS_HEART_MESSAGES[RANDOM.nextInt(DARKNESS_HEART_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
    }

    // ================================================================
    //  打扫动画（cleanwb）
    // ================================================================
    private static void tryTriggerCleanwbEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // 检查是否有其他事件/状态正在占用动画
        if (SlapHandler.isSlapActive(maid)) return;
        // Called every 100 ticks. Starts the 7-second cleanwb animation only when no other handler
        // or in-class event is using the maid, she is awake, dry and not in maidsit, and the
        // cooldown is over.
        if (CutdownHandler.isCutdownActive(maid)) return;
        if (MoreDanceHandler.isDanceActive(maid)) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        // 跳舞期间不触发
        if (state.goheiDanceEndTick >= 0) return;
        if (state.jijijiTrapped) return;
        if (maid.isSleeping()) return; // 睡觉时不触发任何新事件
        // A probability of 0 or below disables the event entirely.
        double probability = ModConfig.CONFIG.cleanwbProbability.get();
        if (probability <= 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (state.chokeEventActive) return;
        if (state.askFoodPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.fearBaotouAnimEndTick >= 0L) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.activeRequestType == 1) return;
        if (state.activeRequestType == 2) return;
        if (state.activeRequestType == 3) return;
        if (state.activeRequestType == 4) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return; // maidsit模式期间不触发
        if (maid.isInWater()) return; // 进水后不触发
        if (state.snackCabinetPhase > 0) return; // 零食柜进行中
        if (state.goToBedPhase > 0) return; // 去床睡觉进行中
        if (state.cleanwbAnimEndTick >= 0L) return; // 另一个cleanwb正在进行
        // A cooldown of -1 means it never triggered.
        if (state.cleanwbCooldownEnd >= 0 && gameTime < state.cleanwbCooldownEnd) return;

        // One roll per 100-tick call. At probability 0.05 that is about one trigger per 20 calls,
        // roughly every 100 seconds once all gates are open.
        if (RANDOM.nextDouble() >= probability) return;

        // 触发：立即取消会被打断的进行中事件
        cancelSleepHungerSadEvents(maid);

        // 设置冷却和动画持续时间（7秒 = 140 ticks）
        int cooldownTicks = ModConfig.CONFIG.cleanwbCooldownSeconds.get() * 20;
        // The cooldown counts from the start; the animation window is a fixed 140 ticks.
        state.cleanwbCooldownEnd = gameTime + cooldownTicks;
        state.cleanwbAnimEndTick = gameTime + 140L; // 7秒

        // 播放动画
        if (maid.animationId != CLEANWB_ANIM_ID) {
            // Only re-sent if a different animation is showing.
            maid.animationId = CLEANWB_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), CLEANWB_ANIM_ID));
        }
    }

    /**
     * 管理cleanwb动画持续时间。
     */
    private static void manageCleanwbAnimation(EntityMaid maid, LonelinessState state, long gameTime) {
        // Per-tick cleanwb timer. While a tail-pull interaction, gohei dance or trap is active it
        // returns without touching the timer, so the absolute end tick may pass meanwhile and the
        // window then ends on the next normal call.
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        // 跳舞期间不播放cleanwb
        if (state.goheiDanceEndTick >= 0) return;
        if (state.jijijiTrapped) return;
        if (state.cleanwbAnimEndTick < 0) return;
        // askFood、零食柜、去床睡觉期间，取消cleanwb动画
        if (state.askFoodPhase > 0 || state.snackCabinetPhase > 0
                || state.goToBedPhase > 0) {
            // Ask-food, snack cabinet and go-to-bed cancel the cleanwb window outright; the
            // animation resets to idle only if cleanwb is still shown.
            state.cleanwbAnimEndTick = -1L;
            if (maid.animationId == CLEANWB_ANIM_ID) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
            return;
        }

        if (gameTime >= state.cleanwbAnimEndTick) {
            // 动画结束
            state.cleanwbAnimEndTick = -1L;
            if (maid.animationId == CLEANWB_ANIM_ID) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        } else {
            // 维持动画
            if (maid.animationId != CLEANWB_ANIM_ID) {
                // The animation is re-asserted each tick while the window is open, in case
                // something else changed animationId.
                maid.animationId = CLEANWB_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), CLEANWB_ANIM_ID));
            }
        }
    }

    // ================================================================
    //  给主人跳舞（御币舞）
    // ================================================================

    private static void tryTriggerGoheiDanceEvent(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        // Runs every 100 ticks for a non-lonely tamed maid with a living owner. Every gate must
        // pass before the probability roll: other handlers, posture, water, riding, other events,
        // heart above the threshold, owner in range and cooldown.
        double probability = ModConfig.CONFIG.goheiDanceProbability.get();
        if (probability <= 0) return;
        if (SlapHandler.isSlapActive(maid)) return;
        if (CutdownHandler.isCutdownActive(maid)) return;
        if (MoreDanceHandler.isDanceActive(maid)) return;
        if (LostStateHandler.isLowHpActive(maid)) return; // 低血事件期间不跳舞
        if (RaomingHandler.isRaomingActive(maid)) return;
        if (state.jijijiTrapped) return;
        if (state.goheiDanceEndTick >= 0) return; // 已经在跳舞
        // The cooldown counts from the dance start. With a cooldown shorter than the duration, a
        // new dance may follow right after one ends.
        if (state.goheiDanceCooldownEnd >= 0 && gameTime < state.goheiDanceCooldownEnd) return;

        // 状态检查
        if (maid.isMaidInSittingPose()) return;     // sitdown
        if (maid.isSleeping()) return;              // 睡觉
        if (maid.isVisuallySwimming()) return;      // 游泳
        if (maid.isInWater()) return;               // 水里
        if (maid.isPassenger()) return;             // 坐船/坐骑

        // 其他事件不能处于活跃中
        if (otherEventsActiveForGoheiDance(state)) return;

        // 心情高于特定值
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Missing stats count as heart 50.
        int heart = stats != null ? stats.heart : 50;
        int heartThreshold = ModConfig.CONFIG.goheiDanceHeartThreshold.get();
        // Heart must be strictly above the threshold: with threshold 70, heart 70 fails and 71
        // passes.
        if (heart <= heartThreshold) return;

        // 距主人范围内
        double range = ModConfig.CONFIG.goheiDanceOwnerRange.get();
        double distSq = maid.distanceToSqr(owner);
        if (distSq > range * range) return;

        // 概率检查
        if (RANDOM.nextDouble() >= probability) return;

        // 持续时间与冷却
        int durationSeconds = ModConfig.CONFIG.goheiDanceDurationSeconds.get();
        int durationTicks = durationSeconds * 20;
        int cooldownTicks = ModConfig.CONFIG.goheiDanceCooldownSeconds.get() * 20;

        // 保存速度
        state.savedSpeedForGoheiDance = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);

        // 记录状态
        state.goheiDanceEndTick = gameTime + durationTicks;
        // The base speed was saved but not changed. manageGoheiDanceEvent and interruptGoheiDance
        // write it back only if something else dropped the speed below 0.01. The cooldown counts
        // from the start.
        state.goheiDanceCooldownEnd = gameTime + cooldownTicks;
        // The chosen index is kept in state as well as used for the line below.
        state.goheiDanceMessageIndex = RANDOM.nextInt(GOHEI_DANCE_MESSAGES.length);
        // 显示跳舞消息
        String rawText = GOHEI_DANCE_MESSAGES[state.goheiDanceMessageIndex];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 播放跳舞动画
        if (maid.animationId != GOHEI_DANCE_ANIM_ID) {
            maid.animationId = GOHEI_DANCE_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), GOHEI_DANCE_ANIM_ID));
        }
    }

    /**
     * 管理给主人跳舞事件。
     * 如果状态改变则中断。
     */
    private static void manageGoheiDanceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // Per-tick dance driver. It ends the dance when the maid sits, sleeps, swims, is in water
        // or rides something, or when the end tick arrives; otherwise it re-asserts the animation.
        if (state.goheiDanceEndTick < 0) return;

        // 检查中断条件
        if (maid.isMaidInSittingPose() || maid.isSleeping() || maid.isVisuallySwimming()
                || maid.isInWater() || maid.isPassenger()) {
            // 状态发生变化。立即中断
            interruptGoheiDance(maid, state);
            return;
        }

        // 检查持续时间
        if (gameTime >= state.goheiDanceEndTick) {
            // 时间到。正常结束
            interruptGoheiDance(maid, state);
            return;
        }

        // 维持动画（可能动画被其他原因重置了）
        if (maid.animationId != GOHEI_DANCE_ANIM_ID) {
            maid.animationId = GOHEI_DANCE_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), GOHEI_DANCE_ANIM_ID));
        }

        // 速度被清零时恢复为保存的速度
        if (maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) < 0.01) {
            // If another event zeroed the speed during the dance, the saved speed is written back
            // each tick.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForGoheiDance);
        }
    }

    private static void interruptGoheiDance(EntityMaid maid, LonelinessState state) {
        // Speed is restored only if it is below 0.01 and a positive value was saved; the animation
        // resets only if the dance id still shows.
        state.goheiDanceEndTick = -1L;

        // 恢复速度
        if (state.savedSpeedForGoheiDance > 0 && maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) < 0.01) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForGoheiDance);
        }

        // 恢复动画
        if (maid.animationId == GOHEI_DANCE_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * 检查是否有阻止跳舞的其他事件处于活跃中。
     */
    private static boolean otherEventsActiveForGoheiDance(LonelinessState state) {
        // Every in-class event that blocks a new dance. Loneliness is not listed because the dance
        // is only rolled while not lonely.
        return state.activeRequestType != 0
                || state.selfReliancePhase > 0
                || state.cleanwbAnimEndTick >= 0L
                || state.thunderComfortPhase > 0
                || state.thunderComfortLookingForBed
                || state.fearBaotouAnimEndTick >= 0L
                || state.sadEventAnimEndTick >= 0L
                || state.kunAnimEndTick >= 0L
                || state.tailBitePhase > 0
                || state.sleepRequestEndTick >= 0L
                || state.hungerRequestEndTick >= 0L
                || state.askFoodPhase > 0
                || state.snackCabinetPhase > 0
                || state.goToBedPhase > 0
                || state.chokeEventActive
                || state.escapeEventPhase > 0
                || state.selfEatActive;
    }

    // ================================
    //  被困判定
    // ================================

    private static boolean isMaidTrapped(EntityMaid maid) {
        // Trapped means: tamed, feature on, awake and standing on something, with no water at the
        // feet or below. On top of that the maid is either in lava or surrounded on all eight
        // horizontal sides by dangerous blocks.
        if (!maid.isTame()) return false;
        if (!ModConfig.CONFIG.jijijiEventEnabled.get()) return false;
        if (maid.isSleeping()) return false; // 睡觉中排除
        Level level = maid.level();
        BlockPos pos = maid.blockPosition();

        // 脚下是空气时不算被困
        BlockState belowState = level.getBlockState(pos.below());
        // Air directly below means falling or hanging mid-air, which never counts as trapped.
        if (belowState.isAir()) return false;

        // 在水中或脚下/所在位置有水时不算被困
        if (maid.isInWater()) return false;
        // Water below or in the maid's own block rules out trapping; water in a neighbour is
        // likewise never dangerous.
        if (belowState.getFluidState().is(FluidTags.WATER)) return false;
        BlockState thisState = level.getBlockState(pos);
        if (thisState.getFluidState().is(FluidTags.WATER)) return false;

        // 在岩浆里面时被困
        if (maid.isInLava()) return true;
        // Lava in the maid's own block traps her even when the neighbours are safe.
        BlockState currentState = level.getBlockState(pos);
        if (currentState.getFluidState().is(FluidTags.LAVA)) return true;

        // 统计周围八格中的危险方块
        int dangerousCount = 0;
        // Counts the eight neighbours at foot level, all of which must be dangerous. A one-block
        // pillar over a deep drop qualifies, since each neighbour is air over 4 or more non-solid
        // blocks; seven dangerous neighbours plus one solid stone block do not.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos neighbor = pos.offset(dx, 0, dz);
                if (isDangerousBlock(level, neighbor)) {
                    dangerousCount++;
                }
            }
        }

        // 只有八格都危险时才算被困
        return dangerousCount >= 8;
    }

    /**
     * Dangerous-neighbour test. Water is always safe; lava and the listed hazard blocks are
     * dangerous; other solid blocks are safe. A non-solid block is dangerous if it sits over a
     * drop of 4 or more non-solid blocks, or directly over lava.
     */
    private static boolean isDangerousBlock(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        if (state.getFluidState().is(FluidTags.WATER)) return false;
        if (state.getFluidState().is(FluidTags.LAVA)) return true;

        // 危险方块
        if (state.is(Blocks.FIRE)) return true;
        if (state.is(Blocks.MAGMA_BLOCK)) return true;
        if (state.is(Blocks.CACTUS)) return true;
        if (state.is(Blocks.SWEET_BERRY_BUSH)) return true;
        if (state.is(Blocks.WITHER_ROSE)) return true;
        if (state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)) return true;

        // 非实心方块：检查下方是否为悬崖
        if (!state.isSolid() || state.isAir()) {
            // 下方连续4格以上非实心则视为悬崖
            int airCount = 0;
            // Walks down at most 5 blocks, counting consecutive non-solid ones and stopping at the
            // first solid block. Air with 3 air blocks then stone below counts 3 and is safe; 4
            // air blocks below count as a cliff.
            BlockPos checkPos = pos.below();
            for (int i = 0; i < 5; i++) {
                BlockState checkState = level.getBlockState(checkPos);
                if (checkState.isAir() || !checkState.isSolid()) {
                    airCount++;
                    checkPos = checkPos.below();
                } else {
                    break;
                }
            }
            if (airCount >= 4) return true;

            // 正下方是岩浆也算危险
            BlockPos firstAirBelow = pos.below();
            // Checks the block directly under the neighbour for lava, which catches a shallow drop
            // into lava that the depth rule misses.
            BlockState firstBelowState = level.getBlockState(firstAirBelow);
            if (firstBelowState.getFluidState().is(FluidTags.LAVA)) return true;

            return false;
        }

        return false;
    }

    // ================================
    //  被困事件
    // ================================

    private static void tryTriggerJijijiEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // Called every tick after the loneliness logic. It tracks the change into and out of
        // trapped and starts or ends the animation; periodic messages are left to
        // manageJijijiEvent.
        if (!ModConfig.CONFIG.jijijiEventEnabled.get()) return;
        if (!maid.isTame()) return;

        // 雷雨安抚期间不检测
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;

        // isMaidTrapped is evaluated on every call that passes the feature, tame and thunder
        // checks.
        boolean trapped = isMaidTrapped(maid);

        if (trapped && !state.jijijiTrapped) {
            // 被困状态开始，取消打扫动画
            if (state.cleanwbAnimEndTick >= 0) {
                // A running cleanwb window is dropped without resetting its animation, because
                // JIJIJI_ANIM_ID replaces it right below.
                state.cleanwbAnimEndTick = -1L;
            }
            state.jijijiTrapped = true;
            // -1 makes manageJijijiEvent, which runs later in the same tick, send the first plea
            // at once.
            state.jijijiLastMessageTick = -1L;

            // 播放被困动画
            if (maid.animationId != JIJIJI_ANIM_ID) {
                maid.animationId = JIJIJI_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), JIJIJI_ANIM_ID));
            }
        } else if (!trapped && state.jijijiTrapped) {
            // 脱离被困状态
            interruptJijiji(maid, state);
        }
    }

    /**
     * 管理当前被困状态。
     */
    private static void manageJijijiEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // Keeps the trap animation and sends a plea every 30 seconds (600 ticks) while
        // jijijiTrapped is set; leaving the trap is detected by tryTriggerJijijiEvent.
        if (!state.jijijiTrapped) return;

        // 检查女仆是否仍然存活
        if (!maid.isAlive()) {
            interruptJijiji(maid, state);
            return;
        }

        // 维持被困动画
        if (maid.animationId != JIJIJI_ANIM_ID) {
            maid.animationId = JIJIJI_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), JIJIJI_ANIM_ID));
        }

        // 隔一段时间发送一次被困消息
        long msgInterval = 30 * 20L; // 30秒
        if (state.jijijiLastMessageTick < 0 || gameTime - state.jijijiLastMessageTick >= msgInterval) {
            String rawText = JIJIJI_MESSAGES[RANDOM.nextInt(JIJIJI_MESSAGES.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
            state.jijijiLastMessageTick = gameTime;
        }
    }

    private static void interruptJijiji(EntityMaid maid, LonelinessState state) {
        // Clears the flag, and resets to idle (or 102 in maidsit) only if the trap animation still
        // shows.
        state.jijijiTrapped = false;
        state.jijijiLastMessageTick = -1L;
        if (maid.animationId == JIJIJI_ANIM_ID) {
            // maidsit模式期间播放sitdown动画（102）而非idle动画
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
    }

    /**
     * 被困状态是否活跃。
     */
    private static boolean isJijijiActive(LonelinessState state) {
        return state != null && state.jijijiTrapped;
    }

    /**
     * 从另一名女仆处随机拿取一份食物。
     */
    private static boolean tryTakeFoodFromMaid(EntityMaid maid, EntityMaid target) {
        // 寻找食物：目标女仆手持物品 + 背包
        List<InteractionHand> handFoods = new ArrayList<>();
        // Gathers every food source of the other maid: her hands, skipped while she is using an
        // item, and her backpack slots holding items with a food component. One source is then
        // taken at random, whole stack.
        CombinedInvWrapper targetBackpack = target.getAvailableBackpackInv();
        List<Integer> backpackFoodSlots = new ArrayList<>();

        // 检查手持物品
        if (!target.isUsingItem()) {
            for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
                ItemStack stack = target.getItemInHand(hand);
                if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                    handFoods.add(hand);
                }
            }
        }

        // 检查背包
        for (int i = 0; i < targetBackpack.getSlots(); i++) {
            ItemStack stack = targetBackpack.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                backpackFoodSlots.add(i);
            }
        }

        // 合并所有食物来源
        int total = handFoods.size() + backpackFoodSlots.size();
        // No food anywhere: nothing is taken and false is returned.
        if (total == 0) return false;

        // 随机选择食物
        int pick = RANDOM.nextInt(total);
        ItemStack taken;
        // pick indexes hands first, then backpack slots. With 1 hand food and 3 backpack slots,
        // total is 4: pick 0 takes the hand, pick 2 takes backpackFoodSlots.get(1).
        if (pick < handFoods.size()) {
            // 从目标女仆手上拿
            InteractionHand hand = handFoods.get(pick);
            taken = target.getItemInHand(hand).copy();
            target.setItemInHand(hand, ItemStack.EMPTY);
        } else {
            // 从目标女仆背包拿
            int slot = backpackFoodSlots.get(pick - handFoods.size());
            // The whole stack in the chosen slot is extracted, not a single item.
            taken = targetBackpack.extractItem(slot, targetBackpack.getStackInSlot(slot).getCount(), false);
        }

        // An extraction that yields nothing reports failure.
        if (taken.isEmpty()) return false;

        // 放到女仆的背包中
        CombinedInvWrapper ownBackpack = maid.getAvailableBackpackInv();
        ItemStack toInsert = taken.copy();
        for (int i = 0; i < ownBackpack.getSlots(); i++) {
            // insertItem returns whatever did not fit, which carries on to the next slot; the loop
            // stops once all of it is placed.
            toInsert = ownBackpack.insertItem(i, toInsert, false);
            if (toInsert.isEmpty()) break;
        }

        // 背包放不下的部分掉落在地上
        if (!toInsert.isEmpty()) {
            // Leftovers are dropped half a block above the maid's feet, and the call still counts
            // as a success.
            ItemEntity itemEntity = new ItemEntity(maid.level(),
                    maid.getX(), maid.getY() + 0.5, maid.getZ(), toInsert);
            maid.level().addFreshEntity(itemEntity);
        }

        return true;
    }

    // ================================
    //  向主人讨要食物事件
    // ================================

    private static void tryTriggerAskFoodEvent(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        // 睡觉不触发
        if (maid.isSleeping()) return;
        // Runs every 100 ticks with a living owner, even while lonely. Only an awake maid on the
        // idle task with no other event may roll, and only if her food lies inside [min, max], her
        // heart is above the threshold and the owner is in range.
        if (LostStateHandler.isLowHpActive(maid)) return; // 低血期间不触发
        if (RaomingHandler.isRaomingActive(maid)) return;
        // 非空闲任务时不触发
        if (!(maid.getTask() instanceof TaskIdle)) return;
        // 被困期间不触发
        if (state.jijijiTrapped) return;
        // 跳舞期间不触发
        if (state.goheiDanceEndTick >= 0) return;
        double probability = ModConfig.CONFIG.askFoodProbability.get();
        if (probability <= 0) return;
        if (state.askFoodPhase > 0) return;
        // A cooldown of -1 means she never asked before.
        if (state.askFoodCooldownEnd >= 0 && gameTime < state.askFoodCooldownEnd) return;

        // 其他事件不能处于活跃中
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (state.chokeEventActive) return;
        if (state.cleanwbAnimEndTick >= 0L) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.fearBaotouAnimEndTick >= 0L) return;
        if (state.sadEventAnimEndTick >= 0L) return;
        if (state.activeRequestType == 5) return;
        if (state.activeRequestType == 6) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.activeRequestType == 1) return;
        if (state.activeRequestType == 2) return;
        if (state.activeRequestType == 3) return;
        if (state.activeRequestType == 4) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return; // maidsit模式期间不触发
        if (maid.isInWater()) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return; // 去床睡觉进行中

        // 饱食度须在配置范围内
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Missing stats count as food 50 and heart 50.
        int food = stats != null ? stats.food : 50;
        int minFood = ModConfig.CONFIG.askFoodMinFoodLevel.get();
        int maxFood = ModConfig.CONFIG.askFoodMaxFoodLevel.get();
        // Both bounds are inclusive: with min 20 and max 60, food 20 and 60 pass, 19 and 61 do
        // not.
        if (food < minFood || food > maxFood) return;

        // 心情高于阈值
        int heart = stats != null ? stats.heart : 50;
        int heartThreshold = ModConfig.CONFIG.askFoodHeartThreshold.get();
        if (heart <= heartThreshold) return;

        // 主人在范围内
        double range = ModConfig.CONFIG.askFoodRange.get();
        double distSq = maid.distanceToSqr(owner);
        if (distSq > range * range) return;

        // 概率检查
        if (RANDOM.nextDouble() >= probability) return;

        // 记录冷却
        int cooldownTicks = ModConfig.CONFIG.askFoodCooldownSeconds.get() * 20;
        // The cooldown starts at the trigger; the owner's UUID pins the event to this player.
        state.askFoodCooldownEnd = gameTime + cooldownTicks;
        state.askFoodOwnerUUID = owner.getUUID();

        // 保存工作模式并切换为空闲
        saveWorkModeAndSwitchToIdle(maid, state);

        // 是否处于坐姿
        boolean isSitting = maid.isMaidInSittingPose();

        // A standing maid walks to the owner first (phase 1); a sitting one begs in place straight
        // away (phase 2).
        if (!isSitting) {
            // 走向主人
            state.askFoodPhase = 1;
            // 0.6 is the speed argument given to moveTo; every path request in this class uses
            // that value.
            maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
        } else {
            // 坐着时直接开始讨食
            state.askFoodPhase = 2;
            maid.getNavigation().stop();
            // 讨食持续时间
            int begDurationTicks = ModConfig.CONFIG.askFoodBegDurationSeconds.get() * 20;
            // Begging lasts askFoodBegDurationSeconds × 20 ticks from now.
            state.askFoodEndTick = gameTime + begDurationTicks;
            // 保存速度并停止移动
            state.askFoodSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
            // Speed is saved in askFoodSavedSpeed and set to 0 while begging; endAskFoodEvent puts
            // it back.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            // 进入乞求状态
            maid.setBegging(true);
        }
    }

    private static void manageAskFoodEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // Per-tick ask-food driver. It ends quietly when the owner is gone, dead, in another level
        // (getPlayerByUUID searches only this level) or beyond askFoodRange.
        if (state.askFoodPhase == 0) return;

        if (state.askFoodOwnerUUID == null) {
            endAskFoodEvent(maid, state, false);
            return;
        }

        Player owner = maid.level().getPlayerByUUID(state.askFoodOwnerUUID);
        if (owner == null || !owner.isAlive()) {
            endAskFoodEvent(maid, state, false);
            return;
        }

        double askFoodDetectRange = ModConfig.CONFIG.askFoodRange.get();
        if (maid.distanceToSqr(owner) > askFoodDetectRange * askFoodDetectRange) {
            endAskFoodEvent(maid, state, false);
            return;
        }

        // Phase 1 switches to begging when the maid sits down or comes within 2 blocks (4.0
        // squared); otherwise it re-issues the path each tick toward the owner's current position.
        if (state.askFoodPhase == 1) {
            // 行走阶段：检查是否已在坐姿或距离足够近
            boolean isSitting = maid.isMaidInSittingPose();
            if (isSitting) {
                // 坐姿时立即进入乞讨
                maid.getNavigation().stop();
                state.askFoodPhase = 2;
                int begDurationTicks = ModConfig.CONFIG.askFoodBegDurationSeconds.get() * 20;
                state.askFoodEndTick = gameTime + begDurationTicks;
                // 禁止移动
                state.askFoodSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                // Speed is saved only when begging starts, so an event ended during phase 1 has no
                // saved speed to restore.
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                maid.setBegging(true);
            } else {
                double distSq = maid.distanceToSqr(owner);
                if (distSq <= 4.0) {
                    maid.getNavigation().stop();
                    state.askFoodPhase = 2;
                    int begDurationTicks = ModConfig.CONFIG.askFoodBegDurationSeconds.get() * 20;
                    state.askFoodEndTick = gameTime + begDurationTicks;
                    // 禁止移动
                    state.askFoodSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                    maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                    maid.setBegging(true);
                } else {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            maid.getLookControl().setLookAt(owner);
        } else if (state.askFoodPhase == 2) {
            // 乞讨阶段
            if (gameTime >= state.askFoodEndTick) {
                // Time is up. The event ends with the closing line first, which restores speed and
                // task. The maid then takes one random food stack from the maid nearest the owner
                // within askFoodRange, tamed or wild.
                endAskFoodEvent(maid, state, true);
                // 主人也没吃的: 从主人身边的另一名女仆那里拿一份食物
                EntityMaid otherMaid = findNearestOtherMaidAroundOwner(maid, owner, askFoodDetectRange);
                if (otherMaid != null) tryTakeFoodFromMaid(maid, otherMaid);
                return;
            }
            maid.getNavigation().stop();
            // 持续锁定速度为 0
            if (maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) != 0) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            }
            maid.getLookControl().setLookAt(owner);
            maid.setBegging(true);

            // 每 5 秒说一次话
            if (state.askFoodLastTalkTick < 0 || gameTime - state.askFoodLastTalkTick >= 100) {
                // One plea every 100 ticks (5 seconds), the first on entering phase 2.
                state.askFoodLastTalkTick = gameTime;
                String rawText = ASK_FOOD_MESSAGES[RANDOM.nextInt(ASK_FOOD_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }
    }

    /**
     * Ends the event from any phase: fields reset, begging off, navigation stopped, speed restored
     * if phase 2 saved one, and the work task restored. The closing line is shown only for a
     * normal timeout.
     */
    private static void endAskFoodEvent(EntityMaid maid, LonelinessState state, boolean showEndMessage) {
        state.askFoodPhase = 0;
        state.askFoodOwnerUUID = null;
        state.askFoodEndTick = -1;
        state.askFoodLastTalkTick = -1;
        maid.setBegging(false);
        maid.getNavigation().stop();
        // 恢复原始移动速度
        if (state.askFoodSavedSpeed > 0) {
            // askFoodSavedSpeed is zeroed after use so later fallbacks do not pick it up again.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.askFoodSavedSpeed);
            state.askFoodSavedSpeed = 0;
        }
        restoreWorkMode(maid, state);

        if (showEndMessage) {
            showPinkChatBubble(maid, "原来主人也没吃的呀...");
            broadcastMessage(maid, Component.literal("原来主人也没吃的呀..."));
        }
    }

    /**
     * 外部中断：终止问吃的乞讨动作。
     */
    public static void cancelAskFoodEvent(EntityMaid maid) {
        // External cancel; no line is shown.
        LonelinessState state = STATES.get(maid.getUUID());
        if (state != null && state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
    }

    /**
     * Runs every 100 ticks with a living owner. The maid must be tamed, not dancing or trapped,
     * off cooldown, standing, dry and free of other events, with heart at least
     * snackCabinetMoodMin and food at most snackCabinetFoodMax. A cabinet must also be in range
     * and reachable.
     */
    private static void tryTriggerSnackCabinetEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;

        if (!maid.isTame())
            return;

        if (state.goheiDanceEndTick >= 0)
            return;

        double probability = ModConfig.CONFIG.snackCabinetProbability.get();
        if (probability <= 0)
            return;
        if (state.snackCabinetPhase > 0)
            return;
        if (state.snackCabinetCooldownEnd >= 0 && gameTime < state.snackCabinetCooldownEnd)
            return;
        if (state.selfEatActive)
            return;
        if (state.selfReliancePhase > 0)
            return;
        if (maid.isMaidInSittingPose())
            return;
        if (maid.isInWater())
            return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID()))
            return;
        if (state.askFoodPhase > 0)
            return;
        if (state.chokeEventActive)
            return;
        if (state.cleanwbAnimEndTick >= 0)
            return;
        if (state.thunderComfortPhase > 0)
            return;
        if (state.thunderComfortLookingForBed)
            return;
        if (state.fearBaotouAnimEndTick >= 0)
            return;
        if (state.sadEventAnimEndTick >= 0)
            return;
        if (state.activeRequestType == 5)
            return;
        if (state.activeRequestType == 6)
            return;
        if (state.kunAnimEndTick >= 0)
            return;
        if (state.tailBitePhase > 0)
            return;
        if (state.activeRequestType == 1)
            return;
        if (state.activeRequestType == 2)
            return;
        if (state.activeRequestType == 3)
            return;
        if (state.activeRequestType == 4)
            return;
        if (state.goToBedPhase > 0)
            return; // 应该睡觉期间不触发拿零食

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        int food = stats != null ? stats.food : 50;
        int heart = stats != null ? stats.heart : 50;
        double moodMin = ModConfig.CONFIG.snackCabinetMoodMin.get();
        int foodMax = ModConfig.CONFIG.snackCabinetFoodMax.get();
        // Heart is compared with a double minimum and food with an int maximum, both inclusive:
        // with moodMin 40 and foodMax 70, heart 40 with food 70 passes.
        if (heart < moodMin || food > foodMax)
            return;

        double range = ModConfig.CONFIG.snackCabinetRange.get();
        // findSnackCabinet returns the first cabinet in scan order, not the nearest.
        BlockPos cabinetPos = findSnackCabinet(maid, range);
        if (cabinetPos == null)
            return;

        // 自力更生开启且未冷却时，饱食度低于阈值且身上没有食物则不触发
        if (ModConfig.CONFIG.selfRelianceEnabled.get()) {
            // With self-reliance on and off cooldown, a maid below its food threshold and carrying
            // no food leaves the cabinet alone so the self-reliance raid can take over. Threshold
            // 30, food 20 and an empty backpack return here.
            if (state.selfRelianceCooldownEnd < 0 || gameTime >= state.selfRelianceCooldownEnd) {
                if (food < ModConfig.CONFIG.selfRelianceFoodThreshold.get()
                        && !hasAnyFoodInHandsOrBackpack(maid)) {
                    return;
                }
            }
        }

        // 女仆无法到达柜子时不触发
        if (!canMaidReachContainer(maid, cabinetPos)) {
            return;
        }

        if (RANDOM.nextDouble() >= probability)
            return;

        int cooldownTicks = ModConfig.CONFIG.snackCabinetCooldownSeconds.get() * 20;
        // From here the event is committed: cooldown, stashed work task, phase 1 and target
        // position.
        state.snackCabinetCooldownEnd = gameTime + cooldownTicks;
        saveWorkModeAndSwitchToIdle(maid, state);
        state.snackCabinetPhase = 1;
        state.snackCabinetTargetPos = cabinetPos;

        maid.getNavigation().stop();
        // The path target is the centre of the cell above the cabinet.
        maid.getNavigation().moveTo(
                cabinetPos.getX() + 0.5,
                cabinetPos.getY() + 1.0,
                cabinetPos.getZ() + 0.5,
                0.6);
    }

    private static BlockPos findSnackCabinet(EntityMaid maid, double range) {
        BlockPos maidPos = maid.blockPosition();
        int intRange = (int) Math.ceil(range);
        double rangeSq = range * range;

        for (int dx = -intRange; dx <= intRange; dx++) {
            for (int dy = -intRange; dy <= intRange; dy++) {
                for (int dz = -intRange; dz <= intRange; dz++) {
                    BlockPos checkPos = maidPos.offset(dx, dy, dz);
                    if (maidPos.distSqr(checkPos) > rangeSq)
                        continue;
                    BlockEntity be = maid.level().getBlockEntity(checkPos);
                    if (be instanceof TileEntitySnackCabinet) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }

    private static void manageSnackCabinetEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.snackCabinetPhase == 0)
            return;

        if (state.goheiDanceEndTick >= 0) {
            exitSnackCabinetEvent(maid, state);
            return;
        }

        if (maid.isInWater() || maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID())) {
            exitSnackCabinetEvent(maid, state);
            return;
        }

        if (state.snackCabinetTargetPos == null) {
            exitSnackCabinetEvent(maid, state);
            return;
        }

        if (state.snackCabinetPhase == 1) {
            BlockPos targetPos = state.snackCabinetTargetPos;
            double distSq = maid.distanceToSqr(
                    targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5);

            if (distSq <= 4.0) {
                maid.getNavigation().stop();
                processSnackCabinetSearch(maid, state);
                exitSnackCabinetEvent(maid, state);
            } else {
                // 尝试打开挡路的门或栅栏门
                openBlockingDoorOrGate(maid);
                if (maid.getNavigation().isStuck()) {
                    exitSnackCabinetEvent(maid, state);
                    return;
                }
                maid.getNavigation().moveTo(
                        targetPos.getX() + 0.5, targetPos.getY() + 1.0, targetPos.getZ() + 0.5, 0.6);
            }
        }
    }

    private static void processSnackCabinetSearch(EntityMaid maid, LonelinessState state) {
        if (state.snackCabinetTargetPos == null)
            return;

        BlockEntity be = maid.level().getBlockEntity(state.snackCabinetTargetPos);
        if (be instanceof TileEntitySnackCabinet cabinetTe) {
            int size = cabinetTe.getContainerSize();
            List<Integer> foodSlots = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                ItemStack stack = cabinetTe.getItem(i);
                if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                    foodSlots.add(i);
                }
            }

            if (foodSlots.isEmpty()) {
                String rawText = SNACK_CABINET_EMPTY_MESSAGES[RANDOM.nextInt(SNACK_CABINET_EMPTY_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                return;
            }

            int slot = foodSlots.get(RANDOM.nextInt(foodSlots.size()));
            ItemStack taken = cabinetTe.removeItem(slot, 1);
            cabinetTe.setChanged();

            CombinedInvWrapper maidBackpack = maid.getAvailableBackpackInv();
            ItemStack toInsert = taken.copy();
            for (int i = 0; i < maidBackpack.getSlots(); i++) {
                toInsert = maidBackpack.insertItem(i, toInsert, false);
                if (toInsert.isEmpty())
                    break;
            }

            if (!toInsert.isEmpty()) {
                ItemEntity itemEntity = new ItemEntity(
                        maid.level(), maid.getX(), maid.getY() + 0.5, maid.getZ(), toInsert);
                maid.level().addFreshEntity(itemEntity);
            }

            // 强制吃掉
            forceWorkMealEat(maid, state);

            String rawText = SNACK_CABINET_FOUND_MESSAGES[RANDOM.nextInt(SNACK_CABINET_FOUND_MESSAGES.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
        }
    }

    private static void exitSnackCabinetEvent(EntityMaid maid, LonelinessState state) {
        state.snackCabinetPhase = 0;
        state.snackCabinetTargetPos = null;
        maid.getNavigation().stop();
        restoreWorkMode(maid, state);
    }

    // ==================== 应该睡觉 ====================

    private static void tryTriggerGoToBedEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;

        if (!maid.isTame())
            return;
        if (maid.level().isNight())
            return;
        if (maid.isSleeping())
            return;
        if (state.goheiDanceEndTick >= 0)
            return;

        double probability = ModConfig.CONFIG.goToBedProbability.get();
        if (probability <= 0)
            return;
        if (state.goToBedPhase > 0)
            return;
        if (state.goToBedCooldownEnd >= 0 && gameTime < state.goToBedCooldownEnd)
            return;
        if (state.selfEatActive)
            return;
        if (state.selfReliancePhase > 0)
            return;
        if (maid.isMaidInSittingPose())
            return;
        if (maid.isInWater())
            return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID()))
            return;
        if (state.askFoodPhase > 0)
            return;
        if (state.snackCabinetPhase > 0)
            return;
        if (state.chokeEventActive)
            return;
        if (state.cleanwbAnimEndTick >= 0)
            return;
        if (state.thunderComfortPhase > 0)
            return;
        if (state.thunderComfortLookingForBed)
            return;
        if (state.fearBaotouAnimEndTick >= 0)
            return;
        if (state.sadEventAnimEndTick >= 0)
            return;
        if (state.activeRequestType == 5)
            return;
        if (state.activeRequestType == 6)
            return;
        if (state.kunAnimEndTick >= 0)
            return;
        if (state.tailBitePhase > 0)
            return;
        if (state.activeRequestType == 1)
            return;
        if (state.activeRequestType == 2)
            return;
        if (state.activeRequestType == 3)
            return;
        if (state.activeRequestType == 4)
            return;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        int heart = stats != null ? stats.heart : 50;
        int sleep = stats != null ? stats.sleep : 50;
        double moodMin = ModConfig.CONFIG.goToBedMoodMin.get();
        int sleepMin = ModConfig.CONFIG.goToBedSleepMin.get();
        int sleepMax = ModConfig.CONFIG.goToBedSleepMax.get();

        if (heart <= moodMin)
            return;
        if (sleep < sleepMin || sleep > sleepMax)
            return;

        double range = ModConfig.CONFIG.goToBedSearchRange.get();
        BlockPos bedPos = findMaidBed(maid, range);
        if (bedPos == null)
            return;

        if (RANDOM.nextDouble() >= probability)
            return;

        int cooldownTicks = ModConfig.CONFIG.goToBedCooldownSeconds.get() * 20;
        state.goToBedCooldownEnd = gameTime + cooldownTicks;
        saveWorkModeAndSwitchToIdle(maid, state);
        state.goToBedPhase = 1;
        state.goToBedTargetPos = bedPos;
        state.goToBedSearchStartTick = gameTime;
        state.goToBedLastTalkTick = -1;
        state.goToBedFleeEndTick = -1;
        state.goToBedFleeSubPhase = 0;

        maid.getNavigation().moveTo(
                bedPos.getX() + 0.5, bedPos.getY() + 0.5, bedPos.getZ() + 0.5, 0.6);
    }

    private static BlockPos findMaidBed(EntityMaid maid, double range) {
        BlockPos maidPos = maid.blockPosition();
        int intRange = (int) Math.ceil(range);
        double rangeSq = range * range;

        for (int dx = -intRange; dx <= intRange; dx++) {
            for (int dy = -intRange; dy <= intRange; dy++) {
                for (int dz = -intRange; dz <= intRange; dz++) {
                    BlockPos checkPos = maidPos.offset(dx, dy, dz);
                    if (maidPos.distSqr(checkPos) > rangeSq)
                        continue;
                    BlockEntity be = maid.level().getBlockEntity(checkPos);
                    if (be instanceof TileEntityMaidBed) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }

    private static void manageGoToBedEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.goToBedPhase == 0)
            return;

        if (state.goheiDanceEndTick >= 0) {
            endGoToBedEvent(maid, state);
            return;
        }

        if (maid.isInWater()) {
            endGoToBedEvent(maid, state);
            return;
        }

        if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
            endGoToBedEvent(maid, state);
            return;
        }

        // 逃跑动画处理
        if (state.goToBedFleeEndTick >= 0) {
            manageGoToBedFlee(maid, state, gameTime);
            return;
        }

        if (state.goToBedPhase == 1) {
            // Phase 1: 寻找床/走向床
            int timeoutTicks = ModConfig.CONFIG.goToBedSearchTimeoutSeconds.get() * 20;
            if (gameTime - state.goToBedSearchStartTick > timeoutTicks) {
                // 超时：找不到床
                String rawText = GO_TO_BED_NO_BED_MESSAGES[RANDOM.nextInt(GO_TO_BED_NO_BED_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                endGoToBedEvent(maid, state);
                return;
            }

            if (state.goToBedTargetPos == null) {
                endGoToBedEvent(maid, state);
                return;
            }

            BlockPos targetPos = state.goToBedTargetPos;
            double distSq = maid.distanceToSqr(
                    targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5);

            if (distSq <= 4.0) {
                // 到达床旁边
                maid.getNavigation().stop();
                state.goToBedPhase = 2;
                maid.setInSittingPose(true);
                state.goToBedLastTalkTick = gameTime;
                String rawText = GO_TO_BED_MESSAGES[RANDOM.nextInt(GO_TO_BED_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            } else {
                maid.getNavigation().moveTo(
                        targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5, 0.6);
            }
        } else if (state.goToBedPhase == 2) {
            // Phase 2: 坐下休息
            maid.getNavigation().stop();
            if (!maid.isMaidInSittingPose()) {
                maid.setInSittingPose(true);
            }
        }
    }

    private static void enterGoToBedFlee(EntityMaid maid, LonelinessState state, net.minecraft.world.entity.Entity attacker, long gameTime) {
        // 跳起（退出座姿）
        maid.setInSittingPose(false);
        // 说歉意话
        String rawText = GO_TO_BED_APOLOGY_MESSAGES[RANDOM.nextInt(GO_TO_BED_APOLOGY_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
        // 计算逃离目标：沿攻击者反方向，距离由配置决定
        double fleeDistance = ModConfig.CONFIG.goToBedFleeDistance.get();
        // 计算反方向
        double dx = maid.getX() - attacker.getX();
        double dz = maid.getZ() - attacker.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 0.001) {
            dx /= dist;
            dz /= dist;
        } else {
            // 重合时使用默认方向
            dx = 1.0;
            dz = 0.0;
        }
        double targetX = attacker.getX() + dx * fleeDistance;
        double targetZ = attacker.getZ() + dz * fleeDistance;
        state.goToBedFleeTargetX = targetX;
        state.goToBedFleeTargetZ = targetZ;
        // 初始化逃离子阶段为"跑动"
        state.goToBedFleeSubPhase = 1;
        state.goToBedFleeEndTick = gameTime + (long) ModConfig.CONFIG.goToBedFleeDurationSeconds.get() * 20L;
        state.goToBedFleeCircleStartTick = -1L;
        // 开始跑动
        maid.getNavigation().moveTo(targetX, maid.getY(), targetZ, 0.6);
    }

    private static void manageGoToBedFlee(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.goToBedFleeEndTick < 0) return;

        if (gameTime >= state.goToBedFleeEndTick) {
            // 逃离时间到，取消逃离，恢复正常
            endGoToBedEvent(maid, state);
            return;
        }

        if (state.goToBedFleeSubPhase == 1) {
            // 跑动子阶段：检查是否到达目标
            double distSq = maid.distanceToSqr(state.goToBedFleeTargetX, maid.getY(), state.goToBedFleeTargetZ);
            if (distSq <= 4.0) { // 到达目标附近
                // 切换到绕圈子阶段
                maid.getNavigation().stop();
                state.goToBedFleeSubPhase = 2;
                state.goToBedFleeCircleStartTick = gameTime;
                state.goToBedFleeCircleCenterX = maid.getX();
                state.goToBedFleeCircleCenterZ = maid.getZ();
            } else {
                // 继续向目标移动
                maid.getNavigation().moveTo(state.goToBedFleeTargetX, maid.getY(), state.goToBedFleeTargetZ, 0.6);
            }
        } else if (state.goToBedFleeSubPhase == 2) {
            // 绕圈子阶段：围绕中心持续绕圈，直到逃离时间结束
            long elapsedCircle = gameTime - state.goToBedFleeCircleStartTick;
            // 半径2.0，每10tick转一圈
            double angle = (elapsedCircle % 10) * (2.0 * Math.PI / 10.0);
            double circleX = state.goToBedFleeCircleCenterX + Math.cos(angle) * 2.0;
            double circleZ = state.goToBedFleeCircleCenterZ + Math.sin(angle) * 2.0;
            maid.getNavigation().moveTo(circleX, maid.getY(), circleZ, 0.6);
        }
    }

    private static void endGoToBedEvent(EntityMaid maid, LonelinessState state) {
        state.goToBedPhase = 0;
        state.goToBedTargetPos = null;
        state.goToBedSearchStartTick = -1L;
        state.goToBedLastTalkTick = -1L;
        state.goToBedFleeEndTick = -1L;
        state.goToBedFleeSubPhase = 0;
        state.goToBedFleeCircleStartTick = -1L;
        maid.setInSittingPose(false);
        maid.getNavigation().stop();
        // 恢复工作模式
        restoreWorkMode(maid, state);
    }

    private static void enterLoneliness(EntityMaid maid, LonelinessState state, long gameTime) {
        state.isLonely = true;
        state.lastSpeakTick = gameTime;
        maid.getPersistentData().putBoolean("maid_cute_activity:lonely", true);
        maid.setBegging(false);
        state.beggingEndTick = -1L;
        // 清除其他表情进行中的状态，避免残留
        state.hiGreetEndTick = -1L;
        state.yaowbAnimEndTick = -1L;
        state.petHeadAnimEndTick = -1L;
        state.tailBitePhase = 0;
        state.tailBiteAnimEndTick = -1L;
        state.sadEventAnimEndTick = -1L;
        // 若恐惧抱头动画仍在进行，清除并恢复速度
        if (state.fearBaotouAnimEndTick >= 0) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.fearBaotouSavedSpeed);
            state.fearBaotouAnimEndTick = -1L;
        }
        // === 孤独事件优先级：总是打断所有正在进行的事件/请求 ===

        // 如果正在逃跑中，结束逃离
        if (state.escapeEventPhase > 0) {
            endEscapeEvent(maid, state);
        }

        // 如果正在雷雨避难中，停止移动、恢复速度、重置动画和状态
        if (state.thunderComfortPhase > 0) {
            state.thunderComfortPhase = 0;
            maid.getNavigation().stop();
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);
            if (maid.animationId == THUNDER_COMFORT_ANIM_ID) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        // 重置雷雨避难阶段的子状态变量
        state.thunderComfortLookingForBed = false;
        state.thunderComfortBedSearchLastTalkTick = -1L;

        // 如果噎住事件正在进行中，退出
        if (state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }

        // 如果正在请求食物(askFood)，取消并结束
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }

        // 如果正在查看零食柜(snackCabinet)，退出该事件
        if (state.snackCabinetPhase > 0) {
            exitSnackCabinetEvent(maid, state);
        }

        // 如果正在gotobed中，结束（恢复workTask）
        if (state.goToBedPhase > 0) {
            endGoToBedEvent(maid, state);
        }

        // 如果正在自力更生事件中，结束该事件
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }

        // 清除可能残留的savedWorkTask
        state.savedWorkTask = null;

        // 记录孤独开始时间
        MaidStatsHandler.onLonelinessEnter(maid, gameTime);

        // 范围内没有其他女仆时，额外调整心情值（带冷却）
        {
            double noOtherMaidRange = ModConfig.CONFIG.heartLonelinessNoOtherMaidRange.get();
            boolean hasOtherMaidNearby = hasOtherMaidNearby(maid, noOtherMaidRange);
            if (!hasOtherMaidNearby) {
                MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
                int cooldownTicks = ModConfig.CONFIG.heartLonelinessNoOtherMaidCooldownSeconds.get() * 20;
                if (stats.heartLonelinessNoOtherMaidCooldownEnd < 0 || gameTime >= stats.heartLonelinessNoOtherMaidCooldownEnd) {
                    int extraDelta = ModConfig.CONFIG.heartLonelinessNoOtherMaidDelta.get();
                    stats.heart = Math.clamp(stats.heart + extraDelta, 0, 100);
                    stats.heartLonelinessNoOtherMaidCooldownEnd = gameTime + cooldownTicks;
                }
            }
        }

        // 播放孤独动画
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            // 如果孤独动画正在播放，先打断并恢复速度，再重新播放
            if (state.guduAnimEndTick >= 0) {
                interruptGuduAnim(maid, state);
            }

            int guduDuration = ModConfig.CONFIG.guduAnimationDurationSeconds.get();
            if (guduDuration > 0 && canPlayGuduAnim(maid)) {
                // 如果清洗表情(cleanwb)正在进行中，跳过孤独动画
                if (state.cleanwbAnimEndTick < 0) {
                    // 保存当前速度并设为0
                    state.savedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                    maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
                    // 播放孤独动画
                    maid.animationId = GUDU_ANIM_ID;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), GUDU_ANIM_ID));
                    state.guduAnimEndTick = gameTime + guduDuration * 20L;
                }
            }
        }

        applyLonelinessEffects(maid);

        Component msg = LONELY_MESSAGES.get(RANDOM.nextInt(LONELY_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
    }

    private static void applyLonelinessEffects(EntityMaid maid) {
        int slownessAmplifier = ModConfig.CONFIG.slownessLevel.get() - 1;
        int weaknessAmplifier = ModConfig.CONFIG.weaknessLevel.get() - 1;
        int duration = ModConfig.CONFIG.effectIsInfinite.get() ? -1 : ModConfig.CONFIG.effectDurationSeconds.get() * 20;

        maid.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, slownessAmplifier));
        maid.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, weaknessAmplifier));
    }

    // 重新施加仍需要的缓慢/虚弱效果（孤独或低属性Buff仍然生效时）
    private static void reapplySharedDebuffs(EntityMaid maid, LonelinessState state) {
        if (state.isLonely) {
            applyLonelinessEffects(maid);
        }
        if (state.sleepLowBuffActive || state.foodLowBuffActive) {
            maid.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, -1, 3, false, false));
        }
        if (state.sleepLowBuffActive || state.foodLowBuffActive || state.heartLowBuffActive) {
            maid.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, -1, 3, false, false));
        }
    }

    private static void exitLoneliness(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        state.isLonely = false;
        maid.getPersistentData().remove("maid_cute_activity:lonely");

        // 如果正在播放孤独动画，恢复速度并退出动画
        if (state.guduAnimEndTick >= 0) {
            interruptGuduAnim(maid, state);
        }

        maid.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        maid.removeEffect(MobEffects.WEAKNESS);
        reapplySharedDebuffs(maid, state);

        // 记录孤独结束时间
        MaidStatsHandler.onLonelinessExit(maid, gameTime);

        Component msg = WELCOME_MESSAGES.get(RANDOM.nextInt(WELCOME_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);

        maid.getLookControl().setLookAt(owner);
        NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));

        // 短暂进入乞求姿态
        int beggingDuration = ModConfig.CONFIG.beggingDurationSeconds.get();
        if (beggingDuration > 0) {
            maid.setBegging(true);
            state.beggingEndTick = gameTime + beggingDuration * 20L;
        }

    }

    // ==================== 工具与辅助方法 ====================

    private static void showChatBubble(EntityMaid maid, Component msg) {
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(msg));
    }

    private static void showPinkChatBubble(EntityMaid maid, String text) {
        Component pinkMsg = Component.literal(text).withColor(0xFF69B4);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
    }

    private static void showRedChatBubble(EntityMaid maid, String text) {
        Component redMsg = Component.literal(text).withColor(0xFF0000);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, 400.0);
    }

    // 从上往下找到第一个有碰撞的方块，返回其顶面高度
    private static double findTopSolidBlockY(net.minecraft.server.level.ServerLevel level, double x, double z, double fromY) {
        int startY = Math.min(level.getMaxBuildHeight() - 1, (int) Math.ceil(fromY) + 1);
        for (int y = startY; y >= level.getMinBuildHeight(); y--) {
            BlockPos pos = BlockPos.containing(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return y + 1.0; // 方块面顶部
            }
        }
        return fromY; // 找不到则返回原Y
    }

    private static boolean canPlayGuduAnim(EntityMaid maid) {
        if (maid.isMaidInSittingPose()) return false;
        if (maid.isVisuallySwimming()) return false;
        return true;
    }

    // 查找指定范围内主手持钻石剑的玩家
    private static Player findPlayerHoldingDiamondSword(EntityMaid maid, double range) {
        double rangeSq = range * range;
        for (Player player : maid.level().players()) {
            if (player.isAlive() && maid.distanceToSqr(player) <= rangeSq) {
                if (player.getMainHandItem().is(net.minecraft.world.item.Items.DIAMOND_SWORD)) {
                    return player;
                }
            }
        }
        return null;
    }

    // 打断孤独动画：恢复速度、退出动画
    private static void interruptGuduAnim(EntityMaid maid, LonelinessState state) {
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeed);
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        state.guduAnimEndTick = -1L;
    }

    // 打断yaowb动画：退出动画
    private static void interruptYaowbAnim(EntityMaid maid, LonelinessState state) {
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        state.yaowbAnimEndTick = -1L;
    }

    // 退出摸头animation
    private static void restorePetHeadAnim(EntityMaid maid, LonelinessState state) {
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        } else {
            maid.animationId = 102;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
        }
        state.petHeadAnimEndTick = -1L;
    }

    // 退出拥抱animation
    private static void restoreHugAnim(EntityMaid maid, LonelinessState state) {
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        } else {
            maid.animationId = 102;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
        }
        state.hugAnimEndTick = -1L;
    }

    // Request types: 1 pet head, 2 hug, 3 tail brush, 4 show off
    private static void tryTriggerRequests(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        if (LostStateHandler.isLowHpActive(maid)) return;
        if (RaomingHandler.isRaomingActive(maid)) return;
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        if (state.goheiDanceEndTick >= 0) return;
        if (maid.isSleeping()) return;
        if (state.activeRequestType != 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (maid.isInWater()) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;

        int heartHigh = ModConfig.CONFIG.heartHighThreshold.get();
        int heartLow = ModConfig.CONFIG.heartLowThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        int heart = stats != null ? stats.heart : 50;
        double distSq = maid.distanceToSqr(owner);

        if (ModConfig.CONFIG.maidRequestIdleOnly.get()) {
            if (!(maid.getTask() instanceof TaskIdle)) return;
        }

        int maidRequestIntervalTicks = ModConfig.CONFIG.maidRequestTriggerIntervalSeconds.get() * 20;
        boolean maidRequestIntervalOk = state.maidRequestAnyTriggerTick < 0 || gameTime >= state.maidRequestAnyTriggerTick + maidRequestIntervalTicks;
        if (heart >= heartHigh && maidRequestIntervalOk) {
            double prob = ModConfig.CONFIG.maidRequestPetHeadProbability.get();
            double range = ModConfig.CONFIG.maidRequestPetHeadRange.get();
            int cooldownSec = ModConfig.CONFIG.maidRequestPetHeadCooldownSeconds.get();
            int cooldownTicks = cooldownSec * 20;
            if (prob > 0 && distSq <= range * range
                    && (state.maidRequestPetHeadCooldownEnd < 0 || gameTime >= state.maidRequestPetHeadCooldownEnd)) {
                if (RANDOM.nextDouble() < prob) {
                    state.activeRequestType = 1;
                    state.requestingPlayerId = owner.getUUID();
                    state.maidRequestPetHeadCooldownEnd = gameTime + cooldownTicks;
                    state.maidRequestAnyTriggerTick = gameTime;
                    saveWorkModeAndSwitchToIdle(maid, state);
                    if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                    }
                    maid.setBegging(true);
                    Component randomPetMsg = PET_HEAD_REQUEST_MESSAGES.get(RANDOM.nextInt(PET_HEAD_REQUEST_MESSAGES.size()));
                    broadcastMessage(maid,randomPetMsg);
                    showChatBubble(maid, randomPetMsg);
                    return;
                }
            }
            double hugProb = ModConfig.CONFIG.maidRequestHugProbability.get();
            double hugRange = ModConfig.CONFIG.maidRequestHugRange.get();
            int hugCooldownSec = ModConfig.CONFIG.maidRequestHugCooldownSeconds.get();
            int hugCooldownTicks = hugCooldownSec * 20;
            if (hugProb > 0 && distSq <= hugRange * hugRange
                    && (state.maidRequestHugCooldownEnd < 0 || gameTime >= state.maidRequestHugCooldownEnd)) {
                if (RANDOM.nextDouble() < hugProb) {
                    state.activeRequestType = 2;
                    state.requestingPlayerId = owner.getUUID();
                    state.maidRequestHugCooldownEnd = gameTime + hugCooldownTicks;
                    state.maidRequestAnyTriggerTick = gameTime;
                    saveWorkModeAndSwitchToIdle(maid, state);
                    if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                    }
                    maid.setBegging(true);
                    Component randomHugMsg = HUG_REQUEST_MESSAGES.get(RANDOM.nextInt(HUG_REQUEST_MESSAGES.size()));
                    broadcastMessage(maid, randomHugMsg);
                    showChatBubble(maid, randomHugMsg);
                    return;
                }
            }
            double tailBrushProb = ModConfig.CONFIG.maidRequestTailBrushProbability.get();
            double tailBrushRange = ModConfig.CONFIG.maidRequestTailBrushRange.get();
            int tailBrushCooldownSec = ModConfig.CONFIG.maidRequestTailBrushCooldownSeconds.get();
            int tailBrushCooldownTicks = tailBrushCooldownSec * 20;
            if (tailBrushProb > 0 && distSq <= tailBrushRange * tailBrushRange
                    && (state.maidRequestTailBrushCooldownEnd < 0 || gameTime >= state.maidRequestTailBrushCooldownEnd)
                    && RANDOM.nextDouble() < tailBrushProb) {
                state.activeRequestType = 3;
                state.requestingPlayerId = owner.getUUID();
                state.maidRequestTailBrushCooldownEnd = gameTime + tailBrushCooldownTicks;
                state.maidRequestAnyTriggerTick = gameTime;
                saveWorkModeAndSwitchToIdle(maid, state);
                maid.getNavigation().stop();
                if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    state.savedSpeedForTailBrush = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                    maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
                }
                // Face the same way as the owner so the tail points toward them
                float yaw = owner.getYRot();
                maid.setYRot(yaw);
                maid.yHeadRot = yaw;
                maid.yBodyRot = yaw;
                maid.animationId = YAOWB_LOOP_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), YAOWB_LOOP_ANIM_ID));
                Component randomTailMsg = TAIL_BRUSH_REQUEST_MESSAGES.get(RANDOM.nextInt(TAIL_BRUSH_REQUEST_MESSAGES.size()));
                broadcastMessage(maid, randomTailMsg);
                showChatBubble(maid, randomTailMsg);
                return;
            }
        }
        if (heart <= heartLow) {
            return;
        }
        double showOffProb = ModConfig.CONFIG.maidShowOffProbability.get();
        double showOffRange = ModConfig.CONFIG.maidShowOffRange.get();
        int showOffCooldownSec = ModConfig.CONFIG.maidShowOffCooldownSeconds.get();
        int showOffCooldownTicks = showOffCooldownSec * 20;
        if (showOffProb > 0 && distSq <= showOffRange * showOffRange
                && (state.maidShowOffCooldownEnd < 0 || gameTime >= state.maidShowOffCooldownEnd)
                && state.askFoodPhase == 0 && state.goToBedPhase == 0) {
            if (RANDOM.nextDouble() < showOffProb) {
                state.activeRequestType = 4;
                state.requestingPlayerId = owner.getUUID();
                state.maidShowOffCooldownEnd = gameTime + showOffCooldownTicks;
                int showOffDurationSec = ModConfig.CONFIG.maidShowOffDurationSeconds.get();
                int showOffDurationTicks = showOffDurationSec * 20;
                state.showOffEndTick = gameTime + showOffDurationTicks;
                if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
                maid.animationId = YAOWB_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), YAOWB_ANIM_ID));
                maid.getLookControl().setLookAt(owner);
                Component randomShowOffMsg = SHOW_OFF_MESSAGES.get(RANDOM.nextInt(SHOW_OFF_MESSAGES.size()));
                broadcastMessage(maid, randomShowOffMsg);
                showChatBubble(maid, randomShowOffMsg);
                return;
            }
        }
    }

    private static void tryTriggerSleepEvents(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        if (state.goheiDanceEndTick >= 0) return;
        if (maid.isSleeping()) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;

        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        int sleepLow = ModConfig.CONFIG.sleepLowThreshold.get();
        int kunThreshold = ModConfig.CONFIG.kunEventThreshold.get();

        MaidStatsHandler.MaidStats sStats = MaidStatsHandler.getStats(maid);
        int sleep = sStats != null ? sStats.sleep : 50;
        if (ModConfig.CONFIG.kunEventEnabled.get() && sleep <= kunThreshold
                && state.kunAnimEndTick < 0L && state.tailBitePhase == 0
                && (state.kunEventCooldownEnd < 0L || gameTime >= state.kunEventCooldownEnd)) {
            if (maid.isInWater()) return;
            int cooldownSec = ModConfig.CONFIG.kunEventCooldownSeconds.get();
            int cooldownTicks = cooldownSec * 20;
            state.kunEventCooldownEnd = gameTime + cooldownTicks;
            maid.animationId = KUN_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), KUN_ANIM_ID));
            return;
        }
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (sleep > sleepLow) return;
        double prob = ModConfig.CONFIG.sleepRequestProbability.get();
        if (prob <= 0) return;
        if (maid.isInWater()) return;

        double dist = maid.distanceToSqr(owner);
        double range = ModConfig.CONFIG.sleepRequestRange.get();
        int cooldownSec = ModConfig.CONFIG.sleepRequestCooldownSeconds.get();
        int cooldownTicks = cooldownSec * 20;
        if (dist <= range * range
                && (state.maidSleepRequestCooldownEnd < 0L || gameTime >= state.maidSleepRequestCooldownEnd)) {
            if (RANDOM.nextDouble() < prob) {
                state.activeRequestType = 5;
                state.requestingPlayerId = owner.getUUID();
                state.maidSleepRequestCooldownEnd = gameTime + cooldownTicks;
                saveWorkModeAndSwitchToIdle(maid, state);
                int gameLockDurationSec = ModConfig.CONFIG.sleepRequestGameLostDurationSeconds.get();
                int gameLockDurationTicks = gameLockDurationSec * 20;
                state.sleepRequestEndTick = gameTime + gameLockDurationTicks;
                if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
                maid.animationId = SLEEP_REQUEST_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), SLEEP_REQUEST_ANIM_ID));
                Component randomSleepMsg = SLEEP_REQUEST_MESSAGES.get(RANDOM.nextInt(SLEEP_REQUEST_MESSAGES.size()));
                broadcastMessage(maid,  randomSleepMsg);
                showChatBubble(maid, randomSleepMsg);
            }
        }
    }

    private static void tryTriggerFoodEvents(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        if (state.goheiDanceEndTick >= 0) return;
        if (maid.isSleeping()) return;
        if (state.activeRequestType != 0) return;

        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;

        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;

        int foodLow = ModConfig.CONFIG.foodLowThreshold.get();
        MaidStatsHandler.MaidStats fStats = MaidStatsHandler.getStats(maid);
        int food = fStats != null ? fStats.food : 50;
        if (food > foodLow) return;

        if (maid.isInWater()) return;

        double hungerProb = ModConfig.CONFIG.hungerEventProbability.get();
        if (hungerProb > 0) {
            double dist = maid.distanceToSqr(owner);
            double range = ModConfig.CONFIG.hungerEventRange.get();
            int cooldownSec = ModConfig.CONFIG.hungerEventCooldownSeconds.get();
            int cooldownTicks = cooldownSec * 20;
            if (dist <= range * range
                    && (state.maidHungerRequestCooldownEnd < 0L || gameTime >= state.maidHungerRequestCooldownEnd)) {
                if (RANDOM.nextDouble() < hungerProb) {
                    state.activeRequestType = 6;
                    state.requestingPlayerId = owner.getUUID();
                    state.maidHungerRequestCooldownEnd = gameTime + cooldownTicks;
                    saveWorkModeAndSwitchToIdle(maid, state);
                    int hungerGameLockSec = ModConfig.CONFIG.hungerEventGameLostDurationSeconds.get();
                    int hungerLockTicks = hungerGameLockSec * 20;
                    state.hungerRequestEndTick = gameTime + hungerLockTicks;
                    if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                    }
                    maid.animationId = HUNGER_ANIM_ID;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), HUNGER_ANIM_ID));
                    Component randomHungerMsg = HUNGER_MESSAGES.get(RANDOM.nextInt(HUNGER_MESSAGES.size()));
                    broadcastMessage(maid,  randomHungerMsg);
                    showChatBubble(maid, randomHungerMsg);
                    return;
                }
            }
        }

        boolean isSitting = maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID());
        if (isSitting) {
            double tailBiteProb = ModConfig.CONFIG.tailBiteEventProbability.get();
            if (tailBiteProb > 0
                    && (state.tailBiteCooldownEnd < 0L || gameTime >= state.tailBiteCooldownEnd)) {
                if (RANDOM.nextDouble() < tailBiteProb) {
                    state.tailBiteCooldownEnd = gameTime + 20 * 60;
                    state.tailBitePhase = 1;
                    state.tailBiteAnimEndTick = gameTime + 250L;
                    maid.animationId = ETAIL_ANIM_ID;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid,
                            new MaidAnimationPackage(maid.getId(), ETAIL_ANIM_ID));
                }
            }
        }
    }

    private static void tryTriggerStatTalkEvents(EntityMaid maid, LonelinessState state, long gameTime) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        if (maid.isSleeping()) return;

        // 配置阈值
        int sleepLowThreshold = ModConfig.CONFIG.sleepLowThreshold.get();
        int sleepHighThreshold = ModConfig.CONFIG.sleepHighThreshold.get();
        int foodLowThreshold = ModConfig.CONFIG.foodLowThreshold.get();
        int foodHighThreshold = ModConfig.CONFIG.foodHighThreshold.get();
        int heartLowThreshold = ModConfig.CONFIG.heartLowThreshold.get();

        int sleep = stats.sleep;
        int food = stats.food;
        int heart = stats.heart;

        // 睡眠值过低聊天
        if (ModConfig.CONFIG.sleepLowTalkEnabled.get() && sleep <= sleepLowThreshold) {
            if (state.sleepLowTalkCooldownEnd < 0 || gameTime >= state.sleepLowTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.sleepLowTalkCooldownSeconds.get() * 20;
                state.sleepLowTalkCooldownEnd = gameTime + cdTicks;
                String rawText = SLEEP_LOW_TALK_TEXTS[RANDOM.nextInt(SLEEP_LOW_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 睡眠值过高聊天
        if (ModConfig.CONFIG.sleepHighTalkEnabled.get() && sleep >= sleepHighThreshold) {
            if (state.sleepHighTalkCooldownEnd < 0 || gameTime >= state.sleepHighTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.sleepHighTalkCooldownSeconds.get() * 20;
                state.sleepHighTalkCooldownEnd = gameTime + cdTicks;
                String rawText = SLEEP_HIGH_TALK_TEXTS[RANDOM.nextInt(SLEEP_HIGH_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 饱食度过低喂食提醒
        if (ModConfig.CONFIG.foodLowTalkEnabled.get() && food <= foodLowThreshold) {
            if (state.foodLowTalkCooldownEnd < 0 || gameTime >= state.foodLowTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.foodLowTalkCooldownSeconds.get() * 20;
                state.foodLowTalkCooldownEnd = gameTime + cdTicks;
                String rawText = FOOD_LOW_TALK_TEXTS[RANDOM.nextInt(FOOD_LOW_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 饱食度过高聊天
        if (ModConfig.CONFIG.foodHighTalkEnabled.get() && food >= foodHighThreshold) {
            if (state.foodHighTalkCooldownEnd < 0 || gameTime >= state.foodHighTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.foodHighTalkCooldownSeconds.get() * 20;
                state.foodHighTalkCooldownEnd = gameTime + cdTicks;
                String rawText = FOOD_HIGH_TALK_TEXTS[RANDOM.nextInt(FOOD_HIGH_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 好感过低聊天
        if (ModConfig.CONFIG.heartLowTalkEnabled.get() && heart <= heartLowThreshold) {
            if (state.heartLowTalkCooldownEnd < 0 || gameTime >= state.heartLowTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.heartLowTalkCooldownSeconds.get() * 20;
                state.heartLowTalkCooldownEnd = gameTime + cdTicks;
                String rawText = HEART_LOW_TALK_TEXTS[RANDOM.nextInt(HEART_LOW_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }
    }

    private static void tryTriggerExtremeEvents(EntityMaid maid, LonelinessState state, long gameTime) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;

        int food = stats.food;
        int sleep = stats.sleep;

        // 饿死事件
        if (ModConfig.CONFIG.starvingEventEnabled.get() && food == 0) {
            // 按间隔扣血
            int damageIntervalTicks = ModConfig.CONFIG.starvingDamageIntervalSeconds.get() * 20;
            if (state.starvingLastDamageTick < 0 || gameTime - state.starvingLastDamageTick >= damageIntervalTicks) {
                maid.hurt(maid.damageSources().starve(), ModConfig.CONFIG.starvingDamageAmount.get());
                state.starvingLastDamageTick = gameTime;
            }

            // 按冷却说话
            int speechCooldownTicks = ModConfig.CONFIG.starvingSpeechCooldownSeconds.get() * 20;
            if (state.starvingLastSpeechTick < 0 || gameTime - state.starvingLastSpeechTick >= speechCooldownTicks) {
                String rawText = STARVING_SPEECH_TEXTS[RANDOM.nextInt(STARVING_SPEECH_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                state.starvingLastSpeechTick = gameTime;
            }
        }

        // 猝死事件
        if (ModConfig.CONFIG.suddenDeathEventEnabled.get() && sleep == 0) {
            // 按间隔扣血
            int damageIntervalTicks = ModConfig.CONFIG.suddenDeathDamageIntervalSeconds.get() * 20;
            if (state.suddenDeathLastDamageTick < 0 || gameTime - state.suddenDeathLastDamageTick >= damageIntervalTicks) {
                maid.hurt(maid.damageSources().starve(), ModConfig.CONFIG.suddenDeathDamageAmount.get());
                state.suddenDeathLastDamageTick = gameTime;
            }

            // 按冷却说话
            int speechCooldownTicks = ModConfig.CONFIG.suddenDeathSpeechCooldownSeconds.get() * 20;
            if (state.suddenDeathLastSpeechTick < 0 || gameTime - state.suddenDeathLastSpeechTick >= speechCooldownTicks) {
                String rawText = SUDDEN_DEATH_SPEECH_TEXTS[RANDOM.nextInt(SUDDEN_DEATH_SPEECH_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                state.suddenDeathLastSpeechTick = gameTime;
            }
        }

        // 撑死事件
        manageOvereatingDeathEvent(maid, state, gameTime);
    }

    private static void manageOvereatingDeathEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!ModConfig.CONFIG.overeatingDeathEnabled.get()) {
            state.overeatingEventActive = false;
            return;
        }

        // 仅在事件已激活时处理
        if (!state.overeatingEventActive) return;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;

        int food = stats.food;
        int threshold = ModConfig.CONFIG.overeatingDeathFoodThreshold.get();

        // 饱食度不达标，结束事件
        if (food < threshold) {
            state.overeatingEventActive = false;
            return;
        }

        // 按间隔扣血
        int damageIntervalTicks = ModConfig.CONFIG.overeatingDeathDamageIntervalSeconds.get() * 20;
        if (state.overeatingLastDamageTick < 0 || gameTime - state.overeatingLastDamageTick >= damageIntervalTicks) {
            maid.hurt(maid.damageSources().generic(), ModConfig.CONFIG.overeatingDeathDamageAmount.get());
            state.overeatingLastDamageTick = gameTime;
            if (!maid.isAlive()) {
                // 已死亡：通知玩家并清除状态
                UUID maidId = maid.getUUID();
                Component deathMsg = Component.literal(maid.getName().getString() + " 涨死了");
                for (Player player : maid.level().players()) {
                    player.sendSystemMessage(deathMsg);
                }
                STATES.remove(maidId);
                return;
            }
        }

        // 每15秒说一次话
        int speechIntervalTicks = 300; // 15秒
        if (state.overeatingLastSpeechTick < 0 || gameTime - state.overeatingLastSpeechTick >= speechIntervalTicks) {
            String rawText = OVER_EATING_SPEECH_TEXTS[RANDOM.nextInt(OVER_EATING_SPEECH_TEXTS.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
            state.overeatingLastSpeechTick = gameTime;
        }
    }

    private static void tryTriggerSadEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;

        if (state.goheiDanceEndTick >= 0) return;

        if (maid.isSleeping()) return;
        // 正在进行其他动画或事件时不触发
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0) return;
        if (state.tailBitePhase > 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        // 坐下中不播
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        // 仅在好感低时触发
        int heartLowThreshold = ModConfig.CONFIG.heartLowThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int heart = stats.heart;
        if (heart > heartLowThreshold) return;

        // 随机概率
        double sadProb = ModConfig.CONFIG.sadEventProbability.get();
        if (sadProb <= 0) return;

        if (state.sadEventCooldownEnd >= 0 && gameTime < state.sadEventCooldownEnd) return;
        if (RANDOM.nextDouble() >= sadProb) return;

        // 触发！设置冷却
        int cooldownTicks = ModConfig.CONFIG.sadEventCooldownSeconds.get() * 20;
        state.sadEventCooldownEnd = gameTime + cooldownTicks;

        // 播放游戏失意动画 (114)
        int gameLostDurationTicks = ModConfig.CONFIG.sadEventGameLostDurationSeconds.get() * 20;
        state.sadEventAnimEndTick = gameTime + gameLostDurationTicks;
        maid.animationId = SAD_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), SAD_ANIM_ID));
    }

    // ── 恐惧事件：血量高于阈值、好感低于阈值且附近有玩家时抱头 ──
    private static void tryTriggerFearEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;

        if (state.goheiDanceEndTick >= 0) return;

        if (maid.isSleeping()) return;

        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (maid.isInWater()) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        if (!ModConfig.CONFIG.fearEventEnabled.get()) return;

        int healthThreshold = ModConfig.CONFIG.fearEventHealthThreshold.get();
        float healthPercent = maid.getHealth() / maid.getMaxHealth() * 100f;
        if (healthPercent <= healthThreshold) return;

        int fearHeartThreshold = ModConfig.CONFIG.fearEventHeartThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int heart = stats.heart;
        if (heart >= fearHeartThreshold) return;

        double fearRange = ModConfig.CONFIG.fearEventPlayerRange.get();
        Player nearestPlayer = findNearestPlayer(maid, fearRange);
        if (nearestPlayer == null) return;

        int baotouDurationTicks = ModConfig.CONFIG.fearEventBaotouDurationSeconds.get() * 20;
        state.fearBaotouAnimEndTick = gameTime + baotouDurationTicks;
        state.fearBaotouSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);

        maid.getNavigation().stop();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);

        maid.animationId = BAOTOU_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), BAOTOU_ANIM_ID));

        Component msg = FEAR_EVENT_MESSAGES.get(RANDOM.nextInt(FEAR_EVENT_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
    }

    private static void manageFearEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.goheiDanceEndTick >= 0) {
            endFearEvent(maid, state);
            return;
        }
        if (state.fearBaotouAnimEndTick < 0) return;

        // 检查持续时间是否到了
        if (gameTime >= state.fearBaotouAnimEndTick) {
            endFearEvent(maid, state);
            return;
        }

        // 女仆触水，抱头秒结束
        if (maid.isInWater()) {
            endFearEvent(maid, state);
            return;
        }

        // 保持动画
        if (maid.animationId != BAOTOU_ANIM_ID) {
            maid.animationId = BAOTOU_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), BAOTOU_ANIM_ID));
        }
    }

    private static void endFearEvent(EntityMaid maid, LonelinessState state) {
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.fearBaotouSavedSpeed);

        if (maid.animationId == BAOTOU_ANIM_ID) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
        state.fearBaotouAnimEndTick = -1;
    }

    // ── 逃跑事件：血量高于阈值、好感不高于阈值且附近有玩家时，朝远离玩家的方向逃跑 ──
    private static void tryTriggerEscapeEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;
        if (!ModConfig.CONFIG.escapeEventEnabled.get()) return;

        if (state.goheiDanceEndTick >= 0) return;

        if (state.escapeEventPhase > 0) return; // 已在逃跑流程中
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (maid.isInWater()) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        // 当前血量比例
        int healthThreshold = ModConfig.CONFIG.escapeEventHealthThreshold.get();
        float healthPercent = maid.getHealth() / maid.getMaxHealth() * 100f;
        if (healthPercent <= healthThreshold) return;

        // 好感阈值
        int heartThreshold = ModConfig.CONFIG.escapeEventHeartThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int heart = stats.heart;
        if (heart > heartThreshold) return;

        double playerRange = ModConfig.CONFIG.escapeEventPlayerRange.get();
        Player nearestPlayer = findNearestPlayer(maid, playerRange);
        if (nearestPlayer == null) return;

        // 触发逃跑
        DamageSource genericDamage = maid.damageSources().generic();
        maid.hurt(genericDamage, 1.0f); // 受击动画

        maid.setDeltaMovement(0, 0, 0);
        maid.setHealth(maid.getMaxHealth() * 0.3f); // 血量降至30%

        double dx = maid.getX() - nearestPlayer.getX();
        double dz = maid.getZ() - nearestPlayer.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 0.001) {
            dx /= dist;
            dz /= dist;
        } else {
            dx = 1;
            dz = 0;
        }

        double fleeDistance = ModConfig.CONFIG.escapeEventFleeDistance.get();
        double targetX = nearestPlayer.getX() + dx * fleeDistance;
        double targetZ = nearestPlayer.getZ() + dz * fleeDistance;
        double targetY = maid.getY();

        // 退出坐姿
        if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);

        state.escapeEventPhase = 1; // 移动中
        state.escapeEventBaotouEndTick = -1;

        // 记录目标坐标
        state.escapeEventFleeTargetX = targetX;
        state.escapeEventFleeTargetY = targetY;
        state.escapeEventFleeTargetZ = targetZ;
        state.escapeEventFleeEndTick = gameTime + 100; // 逃跑最长 5 秒

        // 聊天气泡
        broadcastMessage(maid, ESCAPE_EVENT_MESSAGE);
        showChatBubble(maid, ESCAPE_EVENT_MESSAGE);

        // 朝远离方向奔跑
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(targetX, targetY, targetZ, 0.6);
    }

    /**
     * 管理逃跑/惊吓事件（逃跑 · 怕到抱头）
     */
    private static void manageEscapeEvent(EntityMaid maid, LonelinessState state, long currentTick) {
        // 飞剑舞进行中：结束逃跑/惊吓事件
        if (state.goheiDanceEndTick >= 0) {
            endEscapeEvent(maid, state);
            return;
        }

        // 无事件
        if (state.escapeEventPhase == 0) return;

        // 女仆入水则结束事件
        if (maid.isInWater()) {
            endEscapeEvent(maid, state);
            return;
        }

        // 女仆逃跑/惊吓时禁止坐下
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        if (state.escapeEventPhase == 1) {
            // 阶段1：逃跑阶段
            double distToFleeTarget = maid.distanceToSqr(
                    state.escapeEventFleeTargetX,
                    state.escapeEventFleeTargetY,
                    state.escapeEventFleeTargetZ);
            boolean hasArrived = distToFleeTarget <= 4.0;
            boolean timedOut = currentTick >= state.escapeEventFleeEndTick;

            if (hasArrived || timedOut) {
                // 跑到目的地或超时 → 进入阶段2（怕到抱头）

                maid.getNavigation().stop();
                state.escapeEventPhase = 2;
                int baotouDuration = ModConfig.CONFIG.escapeEventBaotouDurationSeconds.get() * 20;
                state.escapeEventBaotouEndTick = currentTick + baotouDuration;
                // 强制切换为怕到抱头动画（ID 103）
                maid.animationId = BAOTOU_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), BAOTOU_ANIM_ID));
            } else {
                // 仍在逃跑中 → 向目标位置跑去
                maid.getNavigation().moveTo(
                        state.escapeEventFleeTargetX,
                        state.escapeEventFleeTargetY,
                        state.escapeEventFleeTargetZ,
                        0.6);
            }
        } else {
            // 阶段2：怕到抱头
            if (currentTick >= state.escapeEventBaotouEndTick) {
                // 怕到抱头结束 → 结束事件
                endEscapeEvent(maid, state);
            } else {
                // 停止移动，锁定位置和速度
                maid.getNavigation().stop();
                maid.setDeltaMovement(0, maid.getDeltaMovement().y, 0);
                // 确保动画保持为怕到抱头
                if (maid.animationId != BAOTOU_ANIM_ID) {
                    maid.animationId = BAOTOU_ANIM_ID;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), BAOTOU_ANIM_ID));
                }
            }
        }
    }

    /**
     * 结束逃跑/惊吓事件，恢复正常动画和行为。
     */
    private static void endEscapeEvent(EntityMaid maid, LonelinessState state) {
        if (maid.animationId == BAOTOU_ANIM_ID && state.fearBaotouAnimEndTick < 0) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
        // 停止移动
        maid.getNavigation().stop();
        // 重置事件状态
        state.escapeEventPhase = 0;
        state.escapeEventBaotouEndTick = -1;
        state.escapeEventFleeEndTick = -1;

    }

    // ====================== 雷雨天陪伴事件 ======================

    /**
     * 尝试触发雷雨天女仆陪伴事件。
     */
    private static void tryTriggerThunderComfortEvent(EntityMaid maid, LonelinessState state, long currentTick) {

        // 已在陪伴事件中，不重复触发
        if (state.thunderComfortPhase > 0) return;

        // 正在寻床中，不重新触发陪伴事件
        if (state.thunderComfortLookingForBed) return;

        // 检查概率
        double probability = ModConfig.CONFIG.thunderComfortProbability.get();
        if (probability <= 0) return;

        // 检查服务端世界是否正在打雷
        if (!(maid.level() instanceof ServerLevel serverLevel)) return;
        if (!serverLevel.isThundering()) return;

        // 检查冷却时间
        if (state.thunderComfortCooldownEnd >= 0 && currentTick < state.thunderComfortCooldownEnd) return;

        // 检查心情条件
        int heartThreshold = ModConfig.CONFIG.thunderComfortHeartThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        if (stats.heart <= heartThreshold) return;

        // 概率检查
        if (RANDOM.nextDouble() >= probability) return;

        // 触发陪伴事件，进入冷却
        int cooldownTicks = ModConfig.CONFIG.thunderComfortCooldownTicks.get();
        state.thunderComfortCooldownEnd = currentTick + cooldownTicks;


        // 唤醒女仆，并将血量设为最大血量的 30%
        if (maid.isSleeping()) maid.stopSleeping();
        maid.setHealth(maid.getMaxHealth() * 0.3f);

        // 寻找范围内最近的玩家
        double range = ModConfig.CONFIG.thunderComfortPlayerRange.get();
        Player target = findNearestPlayer(maid, range);
        if (target == null) {
            // 范围内没有玩家，直接退出（但保留冷却和血量设置）
            return;
        }

        // 打断其他事件
        SlapHandler.interruptOtherEvents(maid);

        // 设置状态
        state.thunderComfortTargetPlayerId = target.getUUID();
        state.thunderComfortSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        state.thunderComfortLookingForBed = false;
        state.thunderComfortBedSearchLastTalkTick = -1;

        boolean isSitting = maid.isMaidInSittingPose();

        if (!isSitting) {
            // 未坐下：寻人阶段
            state.thunderComfortPhase = 1;
            maid.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 0.6);
        } else {
            // 坐下：直接进入陪伴阶段
            state.thunderComfortPhase = 2;
        }

        // 设置恐惧颤抖动画（ID 115）
        maid.animationId = THUNDER_COMFORT_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), THUNDER_COMFORT_ANIM_ID));

        // 粉色台词 + 聊天栏广播
        String text = THUNDER_FEAR_MESSAGES[RANDOM.nextInt(THUNDER_FEAR_MESSAGES.length)];
        showPinkChatBubble(maid, text);
        broadcastMessage(maid, Component.literal(text));
        state.thunderComfortLastTalkTick = currentTick;
    }

    /**
     * 管理雷雨陪伴事件的每 tick 逻辑。
     */
    private static void manageThunderComfortEvent(EntityMaid maid, LonelinessState state, long currentTick) {
        // 无雷雨事件，但寻床阶段需要独立处理
        if (state.thunderComfortPhase == 0 && !state.thunderComfortLookingForBed) return;

        // ── 寻床阶段 ──────────────────────────────────────────────────
        if (state.thunderComfortLookingForBed) {
            if (!ModConfig.CONFIG.togetherSleepEnabled.get()) {
                state.thunderComfortLookingForBed = false;
                state.thunderComfortBedSearchLastTalkTick = -1;
                return;
            }
            // 女仆已自行入睡
            if (maid.isSleeping()) {
                state.thunderComfortLookingForBed = false;
                state.thunderComfortBedSearchLastTalkTick = -1;
                showPinkChatBubble(maid, "最喜欢主人大人了(っ> ᵕ <)っ");
                broadcastMessage(maid, Component.literal("最喜欢主人大人了(っ> ᵕ <)っ"));
                return;
            }
            // 不在休息时间段，取消寻床
            if (maid.getScheduleDetail() != Activity.REST) {
                state.thunderComfortLookingForBed = false;
                state.thunderComfortBedSearchLastTalkTick = -1;
                return;
            }
            // 每15秒发送一次寻床台词（300 ticks）
            final long BED_SEARCH_INTERVAL = 300L;
            if (state.thunderComfortBedSearchLastTalkTick < 0 ||
                    currentTick - state.thunderComfortBedSearchLastTalkTick >= BED_SEARCH_INTERVAL) {
                showPinkChatBubble(maid, "主人...我可以睡在你旁边吗(｡>﹏<｡)~");
                broadcastMessage(maid, Component.literal("主人...我可以睡在你旁边吗(｡>﹏<｡)~"));
                state.thunderComfortBedSearchLastTalkTick = currentTick;
            }
            return;
        }

        // ── 陪伴事件阶段 ─────────────────────────────────────────────

        // 确保不在睡眠状态
        if (maid.isSleeping()) maid.stopSleeping();

        // 查找目标玩家
        Player target = null;
        if (state.thunderComfortTargetPlayerId != null) {
            Entity entity = ((ServerLevel) maid.level()).getEntity(state.thunderComfortTargetPlayerId);
            if (entity instanceof Player player && player.isAlive()) {
                target = player;
            }
        }

        // 目标丢失或超范围（24格），打断事件
        if (target == null || maid.distanceToSqr(target) > 576.0) {
            interruptThunderComfortEvent(maid, state);
            return;
        }

        if (state.thunderComfortPhase == 1) {
            // 阶段1：寻人阶段
            boolean isSitting = maid.isMaidInSittingPose();

            if (isSitting) {
                // 在寻人过程中坐下，直接原地进入陪伴阶段
                maid.getNavigation().stop();
                state.thunderComfortPhase = 2;
            } else if (target != null) {
                double distSq = maid.distanceToSqr(target);
                if (distSq > 9.0) {
                    // 距离 > 3 格，继续移动靠近
                    maid.getNavigation().moveTo(
                            target.getX(), target.getY(), target.getZ(), 0.6);
                } else {
                    // 到达 3 格内，进入陪伴阶段
                    state.thunderComfortPhase = 2;
                }
            }

            // 维持恐惧颤抖动画
            if (maid.animationId != THUNDER_COMFORT_ANIM_ID) {
                maid.animationId = THUNDER_COMFORT_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), THUNDER_COMFORT_ANIM_ID));
            }

            // 每15秒发送一次台词
            final long TALK_INTERVAL = 300L;
            if (state.thunderComfortLastTalkTick < 0 ||
                    currentTick - state.thunderComfortLastTalkTick >= TALK_INTERVAL) {
                String text = THUNDER_FEAR_MESSAGES[RANDOM.nextInt(THUNDER_FEAR_MESSAGES.length)];
                showPinkChatBubble(maid, text);
                broadcastMessage(maid, Component.literal(text));
                state.thunderComfortLastTalkTick = currentTick;
            }

        } else if (state.thunderComfortPhase == 2) {
            // 阶段2：陪伴阶段

            if (target != null && !maid.isMaidInSittingPose()) {
                // 始终朝向主人走（即使太近也保持移动/朝向）
                maid.getNavigation().moveTo(
                        target.getX(), target.getY(), target.getZ(), 0.6);
                // 确保眼神看向主人
                maid.getLookControl().setLookAt(target);
            }

            // 维持恐惧颤抖动画
            if (maid.animationId != THUNDER_COMFORT_ANIM_ID) {
                maid.animationId = THUNDER_COMFORT_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), THUNDER_COMFORT_ANIM_ID));
            }

            // 每15秒发送一次台词
            final long TALK_INTERVAL = 300L;
            if (state.thunderComfortLastTalkTick < 0 ||
                    currentTick - state.thunderComfortLastTalkTick >= TALK_INTERVAL) {
                String text = THUNDER_FEAR_MESSAGES[RANDOM.nextInt(THUNDER_FEAR_MESSAGES.length)];
                showPinkChatBubble(maid, text);
                broadcastMessage(maid, Component.literal(text));
                state.thunderComfortLastTalkTick = currentTick;
            }
        }
    }

    /**
     * 目标丢失或超范围时打断雷雨陪伴事件。
     */
    private static void interruptThunderComfortEvent(EntityMaid maid, LonelinessState state) {
        if (state.thunderComfortPhase == 0) return;

        state.thunderComfortPhase = 0;
        maid.getNavigation().stop();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);

        // 恢复动画
        if (maid.animationId == THUNDER_COMFORT_ANIM_ID) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
    }

    /**
     * 玩家与女仆交互时解除雷雨陪伴事件，满足条件时进入寻床阶段。
     */
    private static void resolveThunderComfortByInteraction(EntityMaid maid,
                                                            LonelinessState state,
                                                            long currentTick) {
        if (state.thunderComfortPhase == 0) return;

        state.thunderComfortPhase = 0;
        maid.getNavigation().stop();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);

        // 恢复动画
        if (maid.animationId == THUNDER_COMFORT_ANIM_ID) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }

        // 发送台词
        showPinkChatBubble(maid, "谢谢主人大人，酒狐不怕了~");
        broadcastMessage(maid, Component.literal("谢谢主人大人，酒狐不怕了~"));

        // 检查是否满足寻床条件：开启开关 + 休息时间段 + 未睡眠
        if (ModConfig.CONFIG.togetherSleepEnabled.get() &&
                maid.getScheduleDetail() == Activity.REST &&
                !maid.isSleeping()) {
            state.thunderComfortLookingForBed = true;
            state.thunderComfortBedSearchLastTalkTick = -1;
        }
    }

    /**
     * 查找距主人指定范围内、不是自己的最近女仆。
     */
    private static EntityMaid findNearestOtherMaidAroundOwner(EntityMaid self, Player owner, double range) {
        double rangeSq = range * range;
        EntityMaid nearest = null;
        double nearestDist = Double.MAX_VALUE;

        AABB searchBox = owner.getBoundingBox().inflate(range);
        for (EntityMaid candidate : self.level().getEntitiesOfClass(EntityMaid.class, searchBox)) {
            if (candidate == self) continue;
            if (!candidate.isAlive()) continue;
            double distSq = owner.distanceToSqr(candidate);
            if (distSq <= rangeSq && distSq < nearestDist) {
                nearest = candidate;
                nearestDist = distSq;
            }
        }

        return nearest;
    }

    // ====================== 求饶台词 ======================

    /**
     * 尝试触发求饶台词（血量条件 + 固定间隔）。
     */
    private static void tryTriggerBegForMercyTalk(EntityMaid maid, LonelinessState state, long currentTick) {
        if (!ModConfig.CONFIG.begForMercyEnabled.get()) return;

        // 血量条件
        int healthThreshold = ModConfig.CONFIG.begForMercyHealthThreshold.get();
        float healthPercent = (maid.getHealth() / maid.getMaxHealth()) * 100.0f;
        if (healthPercent > healthThreshold) return;

        // 固定间隔检查
        int intervalTicks = ModConfig.CONFIG.begForMercyIntervalSeconds.get() * 20;
        if (state.begForMercyLastTalkTick >= 0
                && (currentTick - state.begForMercyLastTalkTick) < intervalTicks) return;

        // 随机选择台词
        String text = BEG_FOR_MERCY_TEXTS[RANDOM.nextInt(BEG_FOR_MERCY_TEXTS.length)];

        // 显示粉色台词 + 发送聊天栏消息
        showPinkChatBubble(maid, text);
        broadcastMessage(maid, Component.literal(text));
        state.begForMercyLastTalkTick = currentTick;


    }

    // ====================== 工具方法 ======================

    /**
     * 查找距离女仆指定范围内最近的存活玩家。
     */
    private static Player findNearestPlayer(EntityMaid maid, double range) {
        double rangeSq = range * range;
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (Player player : maid.level().players()) {
            if (!player.isAlive()) continue;
            double distSq = maid.distanceToSqr(player);
            if (distSq <= rangeSq && distSq < nearestDist) {
                nearest = player;
                nearestDist = distSq;
            }
        }

        return nearest;
    }

    // ====================== 状态Buff系统 ======================

    /**
     * 根据女仆心情/睡眠/饱食三项数值，检测各Buff条件并应用/移除对应的原版状态效果。
     * <p>
     * 持续性Buff：条件满足时赋予效果（duration=-1），条件不满足时移除。
     * <p>
     * Buff 8：三项均达到阈值时赋予伤害抗性并发送红色台词（台词有冷却），
     * 条件不再满足时移除，之后再次满足才能重新触发。
     */
    private static void tryApplyStatBuffEffects(EntityMaid maid, LonelinessState state, long currentTick) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;

        int heart = stats.heart;
        int sleep = stats.sleep;
        int food = stats.food;

        // ── Buff 1: 心情超高 → 再生V + 防火 + 水呼吸（duration=-1） ──
        int heartHigh = ModConfig.CONFIG.heartHighBuffThreshold.get();
        if (ModConfig.CONFIG.heartHighBuffEnabled.get() && heart >= heartHigh) {
            if (!state.heartHighBuffActive) {
                state.heartHighBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.REGENERATION, -1, 4, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WATER_BREATHING, -1, 0, false, false));
            }
        } else {
            if (state.heartHighBuffActive) {
                state.heartHighBuffActive = false;
                maid.removeEffect(MobEffects.REGENERATION);
                maid.removeEffect(MobEffects.FIRE_RESISTANCE);
                maid.removeEffect(MobEffects.WATER_BREATHING);
            }
        }

        // ── Buff 2: 心情极低 → 虚弱IV（duration=-1） ──
        int heartLow = ModConfig.CONFIG.heartLowBuffThreshold.get();
        if (ModConfig.CONFIG.heartLowBuffEnabled.get() && heart <= heartLow) {
            if (!state.heartLowBuffActive) {
                state.heartLowBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, -1, 3, false, false));
            }
        } else {
            if (state.heartLowBuffActive) {
                state.heartLowBuffActive = false;
                maid.removeEffect(MobEffects.WEAKNESS);
                reapplySharedDebuffs(maid, state);
            }
        }

        // ── Buff 3: 睡眠超高 → 伤害吸收IV（duration=-1） ──
        int sleepHigh = ModConfig.CONFIG.sleepHighBuffThreshold.get();
        if (ModConfig.CONFIG.sleepHighBuffEnabled.get() && sleep >= sleepHigh) {
            if (!state.sleepHighBuffActive) {
                state.sleepHighBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.ABSORPTION, -1, 3, false, false));
            }
        } else {
            if (state.sleepHighBuffActive) {
                state.sleepHighBuffActive = false;
                maid.removeEffect(MobEffects.ABSORPTION);
            }
        }

        // ── Buff 4: 睡眠极低 → 缓慢IV + 虚弱IV + 挖掘疲劳I（duration=-1） ──
        int sleepLow = ModConfig.CONFIG.sleepLowBuffThreshold.get();
        if (ModConfig.CONFIG.sleepLowBuffEnabled.get() && sleep <= sleepLow) {
            if (!state.sleepLowBuffActive) {
                state.sleepLowBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, -1, 3, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, -1, 3, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DIG_SLOWDOWN, -1, 0, false, false)); // 挖掘疲劳I（amplifier=0=I级）
            }
        } else {
            if (state.sleepLowBuffActive) {
                state.sleepLowBuffActive = false;
                maid.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                maid.removeEffect(MobEffects.WEAKNESS);
                maid.removeEffect(MobEffects.DIG_SLOWDOWN);
                reapplySharedDebuffs(maid, state);
            }
        }

        // ── Buff 5: 饱食超高 → 力量IV + 急迫II（duration=-1） ──
        int foodHigh = ModConfig.CONFIG.foodHighBuffThreshold.get();
        if (ModConfig.CONFIG.foodHighBuffEnabled.get() && food >= foodHigh) {
            if (!state.foodHighBuffActive) {
                state.foodHighBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_BOOST, -1, 3, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DIG_SPEED, -1, 1, false, false)); // 急迫II（amplifier=1=II级）
            }
        } else {
            if (state.foodHighBuffActive) {
                state.foodHighBuffActive = false;
                maid.removeEffect(MobEffects.DAMAGE_BOOST);
                maid.removeEffect(MobEffects.DIG_SPEED);
            }
        }

        // ── Buff 6: 饱食极低 → 饥饿 + 缓慢IV + 虚弱IV（duration=-1） ──
        int foodLow = ModConfig.CONFIG.foodLowBuffThreshold.get();
        if (ModConfig.CONFIG.foodLowBuffEnabled.get() && food <= foodLow) {
            if (!state.foodLowBuffActive) {
                state.foodLowBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.HUNGER, -1, 0, false, false)); // 饥饿I（amplifier=0=I级）
                maid.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, -1, 3, false, false)); // 缓慢IV
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, -1, 3, false, false)); // 虚弱IV
            }
        } else {
            if (state.foodLowBuffActive) {
                state.foodLowBuffActive = false;
                maid.removeEffect(MobEffects.HUNGER);
                maid.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                maid.removeEffect(MobEffects.WEAKNESS);
                reapplySharedDebuffs(maid, state);
            }
        }

        // ── Buff 8: 前三项全超高 → 伤害抗性IV + 红色台词 ──
        int allHighThreshold = ModConfig.CONFIG.allHighBuffThreshold.get();
        if (ModConfig.CONFIG.allHighBuffEnabled.get()
                && heart >= allHighThreshold
                && sleep >= allHighThreshold
                && food >= allHighThreshold) {
            if (!state.allHighBuffActive) {
                state.allHighBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE, -1, 3, false, false)); // 伤害抗性IV

                // 发送红色台词（冷却 6000 ticks = 5分钟）
                if (state.allHighBuffSpeechCooldownEnd < 0 || currentTick >= state.allHighBuffSpeechCooldownEnd) {
                    state.allHighBuffSpeechCooldownEnd = currentTick + 6000L;

                    String msg = ALL_HIGH_BUFF_MESSAGES[RANDOM.nextInt(ALL_HIGH_BUFF_MESSAGES.length)];
                    showRedChatBubble(maid, msg);
                    broadcastMessage(maid, Component.literal(msg));

                }
            }
        } else {
            // 全属性不再同时超高，移除抗性，下次全超高时再次触发
            if (state.allHighBuffActive) {
                state.allHighBuffActive = false;
                maid.removeEffect(MobEffects.DAMAGE_RESISTANCE);

            }
        }
    }

    /**
     * 管理女仆的主动请求状态（摸头/抱抱/摸尾巴/展示/打盹/饥饿）
     *
     * @param maid  女仆实体
     * @param state 女仆的状态
     */
    private static void manageActiveRequests(
            EntityMaid maid, LonelinessState state,
            LivingEntity owner, long gameTime) {

        // 御币舞动画期间取消请求
        if (state.goheiDanceEndTick >= 0) {
            cancelActiveRequest(maid, state);
            return;
        }

        if (state.activeRequestType == 0) return;

        if (maid.isInWater()) {
            cancelActiveRequest(maid, state);
            return;
        }

        // 主人不存在或已死亡时取消请求
        if (owner == null || !owner.isAlive()) {
            cancelActiveRequest(maid, state);
            return;
        }

        double detectionRange = getRequestDetectionRange(state.activeRequestType);
        if (detectionRange > 0 && maid.distanceToSqr(owner) > detectionRange * detectionRange) {
            cancelActiveRequest(maid, state);
            return;
        }

        if (state.activeRequestType == 1
                || state.activeRequestType == 2) {
            // qdq/bb 请求：设置 begging，并在距离过远时靠近主人
            maid.setBegging(true);
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                // 距离过远时轻微靠近主人
                double distSq = maid.distanceToSqr(owner);
                if (distSq > 4.0) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            maid.getLookControl().setLookAt(owner);
        } else if (state.activeRequestType == 3) {
            // mwba 请求：与主人朝向一致，并播放摸尾巴动画
            float yaw = owner.getYRot();
            maid.setYRot(yaw);
            maid.yHeadRot = yaw;
            maid.yBodyRot = yaw;
            if (maid.animationId != YAOWB_LOOP_ANIM_ID) {
                maid.animationId = YAOWB_LOOP_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), YAOWB_LOOP_ANIM_ID));
            }
        } else if (state.activeRequestType == 4) {
            // kz 请求：showOffEndTick < 0 表示尚未开始展示
            if (state.showOffEndTick >= 0 && gameTime >= state.showOffEndTick) {
                // 展示结束，取消请求（cancelActiveRequest 会清除动画并恢复工作）
                cancelActiveRequest(maid, state);
                return;
            }
            // 展示期间始终面向主人
            maid.getLookControl().setLookAt(owner);
        } else if (state.activeRequestType == 5) {
            // dsh/kun 请求：女仆播放打盹/困动画，持续移动接近主人
            if (state.sleepRequestEndTick >= 0 && gameTime >= state.sleepRequestEndTick) {
                cancelActiveRequest(maid, state);
                return;
            }
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                double distSq = maid.distanceToSqr(owner);
                if (distSq > 4.0) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            if (maid.animationId != SLEEP_REQUEST_ANIM_ID) {
                maid.animationId = SLEEP_REQUEST_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), SLEEP_REQUEST_ANIM_ID));
            }
            maid.getLookControl().setLookAt(owner);
        } else if (state.activeRequestType == 6) {
            // e/ci 请求：女仆播放饥饿动画，持续移动接近主人
            if (state.hungerRequestEndTick >= 0 && gameTime >= state.hungerRequestEndTick) {
                cancelActiveRequest(maid, state);
                return;
            }
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                double distSq = maid.distanceToSqr(owner);
                if (distSq > 4.0) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            if (maid.animationId != HUNGER_ANIM_ID) {
                maid.animationId = HUNGER_ANIM_ID;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), HUNGER_ANIM_ID));
            }
            maid.getLookControl().setLookAt(owner);
        }
    }

    /**
     * 判断任务是否为战斗类任务
     */
    private static boolean isCombatTask(IMaidTask task) {
        return task instanceof TaskAttack
                || task instanceof TaskBowAttack
                || task instanceof TaskTridentAttack
                || task instanceof TaskCrossBowAttack
                || task instanceof TaskDanmakuAttack;
    }

    /**
     * 保存当前工作模式并切换为发呆模式。
     * 战斗任务和发呆任务不会被保存。
     */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, LonelinessState state) {
        if (state.savedWorkTask != null) return; // 已经保存过

        IMaidTask currentTask = maid.getTask();
        if (currentTask == null) return;

        if (isCombatTask(currentTask) || currentTask instanceof TaskIdle) {
            return;
        }

        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    /**
     * 恢复之前保存的工作模式。
     */
    private static void restoreWorkMode(EntityMaid maid, LonelinessState state) {
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    /**
     * 取消当前请求，恢复移动速度并清除动画和状态
     */
    private static void cancelActiveRequest(EntityMaid maid, LonelinessState state) {
        // 恢复 begging 状态、移动速度和动画
        if (state.activeRequestType == 1
                || state.activeRequestType == 2) {
            maid.setBegging(false);
        }
        if (state.activeRequestType == 3) {
            // 恢复移动速度
            if (state.savedSpeedForTailBrush > 0.0) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForTailBrush);
                state.savedSpeedForTailBrush = 0.0;
            }
            if (maid.animationId == YAOWB_LOOP_ANIM_ID) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        if (state.activeRequestType == 4) {
            // kz 不修改移动速度，只重置动画
            if (maid.animationId == YAOWB_ANIM_ID) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        if (state.activeRequestType == 5) {
            // dsh 不修改移动速度，只重置动画
            if (maid.animationId == SLEEP_REQUEST_ANIM_ID) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        if (state.activeRequestType == 6) {
            // ci/e 不修改移动速度，只重置动画
            if (maid.animationId == HUNGER_ANIM_ID) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        state.showOffEndTick = -1;
        state.sleepRequestEndTick = -1;
        state.hungerRequestEndTick = -1;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 判断女仆当前是否处于自动摸头请求状态中
     */
    public static boolean isInAutoRequestPetHead(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.activeRequestType == 1;
    }

    /**
     * 判断女仆当前是否处于自动抱抱请求状态中
     */
    public static boolean isInAutoRequestHug(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.activeRequestType == 2;
    }

    /**
     * 判断女仆当前是否处于自动摸尾巴请求状态中
     */
    public static boolean isInAutoRequestTailBrush(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.activeRequestType == 3;
    }

    /**
     * 女仆被摸头时调用，立即处理摸头请求的完成逻辑。
     */
    public static void resolveAutoRequestPetHead(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null || state.activeRequestType != 1) return;

        // 取消 begging（请求状态）
        maid.setBegging(false);

        // 广播感谢消息并显示聊天气泡
        Component msg = PET_HEAD_THANK_YOU_MESSAGES.get(RANDOM.nextInt(PET_HEAD_THANK_YOU_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
        // 重置状态
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 女仆被抱抱时调用，立即处理抱抱请求的完成逻辑。
     */
    public static void resolveAutoRequestHug(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null || state.activeRequestType != 2) return;

        // 取消 begging（请求状态）
        maid.setBegging(false);

        // 广播感谢消息并显示聊天气泡
        Component msg = HUG_THANK_YOU_MESSAGES.get(RANDOM.nextInt(HUG_THANK_YOU_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
        // 重置状态
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 女仆被摸尾巴时调用，立即处理摸尾巴请求的完成逻辑。
     */
    public static void resolveAutoRequestTailBrush(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null || state.activeRequestType != 3) return;

        // 恢复移动速度
        if (state.savedSpeedForTailBrush > 0.0) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForTailBrush);
            state.savedSpeedForTailBrush = 0.0;
        }
        // 重置摸尾巴动画（动画ID=107）
        if (maid.animationId == YAOWB_LOOP_ANIM_ID) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid,
                    new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
        // 同时取消 begging
        maid.setBegging(false);

        // 广播感谢消息并显示聊天气泡
        Component msg = TAIL_BRUSH_THANK_YOU_MESSAGES.get(RANDOM.nextInt(TAIL_BRUSH_THANK_YOU_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
        // 重置状态
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 检测女仆周围是否有其他存活的女仆
     * @param maid 当前女仆
     * @param range 检测距离
     */
    public static boolean hasOtherMaidNearby(EntityMaid maid, double range) {
        double rangeSq = range * range;
        for (Entity entity : maid.level().getEntitiesOfClass(EntityMaid.class, maid.getBoundingBox().inflate(range))) {
            if (entity == maid) continue;
            if (entity instanceof EntityMaid otherMaid) {
                if (otherMaid.isAlive() && maid.distanceToSqr(otherMaid) <= rangeSq) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断女仆当前是否处于孤独状态
     */
    public static boolean isLonely(UUID maidId) {
        LonelinessState state = STATES.get(maidId);
        return state != null && state.isLonely;
    }

    /**
     * 附近有其他已驯服女仆时（冷却结束后）：心情低于 heartHighThreshold 则增加心情，
     * 并显示随机的聊天气泡。
     */
    private static void tryTriggerOtherTamedMaidHeart(EntityMaid maid, LonelinessState state, long gameTime) {
        double range = ModConfig.CONFIG.heartOtherTamedMaidRange.get();
        if (!hasOtherTamedMaidNearby(maid, range)) return;

        int cooldownTicks = (ModConfig.CONFIG.heartOtherTamedMaidCooldownSeconds.get()) * 20;
        if (state.heartOtherTamedMaidCooldownEnd >= 0 && gameTime < state.heartOtherTamedMaidCooldownEnd) return;

        state.heartOtherTamedMaidCooldownEnd = gameTime + cooldownTicks;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        int currentHeart = stats != null ? stats.heart : 50;
        int heartHighThreshold = ModConfig.CONFIG.heartHighThreshold.get();

        if (currentHeart < heartHighThreshold) {
            int delta = ModConfig.CONFIG.heartOtherTamedMaidDelta.get();
            MaidStatsHandler.addHeart(maid, delta);
        }

        String rawText = OTHER_TAMED_MAID_MESSAGES[RANDOM.nextInt(OTHER_TAMED_MAID_MESSAGES.length)];
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(Component.literal(rawText).withColor(0x000000)));
    }

    /**
     * 检测女仆周围是否有其他存活的已驯服女仆
     */
    private static boolean hasOtherTamedMaidNearby(EntityMaid maid, double range) {
        double rangeSq = range * range;
        for (EntityMaid other : maid.level().getEntitiesOfClass(EntityMaid.class, maid.getBoundingBox().inflate(range))) {
            if (other == maid) continue;
            if (!other.isAlive()) continue;
            if (!other.isTame()) continue;
            if (maid.distanceToSqr(other) <= rangeSq) return true;
        }
        return false;
    }

    /**
     * 查询女仆当前是否有任意交互事件正在占用其动画或行为。
     */
    public static boolean isAnyInteractionActive(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());

        // --- 拍打事件 ---
        if (SlapHandler.isSlapActive(maid)) return true;

        // --- 反拍事件 ---
        if (WbhurtHandler.isWbhurtActive(maid)) return true;

        // --- 夜袭事件 ---
        if (NightRaidHandler.isNightRaidActive(maid)) return true;

        // --- 拽耳朵事件 ---
        if (PullearHandler.isPullearActive(maid)) return true;

        // --- 陪伴事件 ---
        if (CompanionHandler.isCompanionActive(maid)) return true;

        // --- 一起睡事件 ---
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return true;

        // --- 逃跑事件 ---
        if (FleeHandler.isFleeActive(maid)) return true;

        // --- 逃跑攻击事件 ---
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) return true;

        // --- 吊起女仆事件 ---
        if (HangMaidHandler.isHangActive(maid)) return true;

        // --- 吊起类别事件 ---
        if (HangTypeHandler.isHangTypeActive(maid)) return true;

        // --- 饶女仆一命事件 ---
        if (MercyHandler.isMercyActive(maid)) return true;

        // --- 铃铛相关事件（乞讨/迷路/拉回）---
        if (MaidBellHandler.isBeggingActive(maid)) return true;
        if (MaidBellHandler.isLostBellActive(maid)) return true;
        if (MaidBellHandler.isPullbackActive(maid)) return true;

        // --- 乞讨食物事件 ---
        if (BegFoodHandler.isBegFoodActive(maid)) return true;

        // --- 一起吃事件 ---
        if (EatTogetherHandler.isEatTogetherActive(maid)) return true;

        // --- 安慰主人事件 ---
        if (ComfortOwnerHandler.isComfortOwnerActive(maid)) return true;

        // --- 牵绳事件 ---
        if (LeashHandler.isLeashActive(maid)) return true;

        // --- 更加丰富的行为事件 ---
        if (MoreExpressionHandler.isMoreExpressionActive(maid)) return true;

        // --- 害怕你的武器 ---
        if (AfraidWeaponHandler.isAfraidWeaponActive(maid)) return true;

        // --- 刷子 / 牵手 / 刷子请求 / 礼物事件 ---
        if (BrushHandler.isBrushActive(maid)) return true;
        if (HoldHandHandler.isHoldHandActive(maid)) return true;
        if (BrushRequestHandler.isBrushRequestActive(maid)) return true;
        if (GiftHandler.isGiftActive(maid)) return true;

        // --- LonelinessState 成员字段检查 ---
        if (state == null) return false;

        // --- 主动请求 ---
        if (state.activeRequestType != 0) return true;

        // --- 自给自足与清洁动画 ---
        if (state.selfReliancePhase > 0) return true;
        if (state.selfReliancePanicPhase > 0) return true;
        if (state.cleanwbAnimEndTick >= 0) return true;

        // --- 特殊动画状态 ---
        if (state.thunderComfortPhase > 0) return true;
        if (state.thunderComfortLookingForBed) return true;
        if (state.fearBaotouAnimEndTick >= 0) return true;
        if (state.sadEventAnimEndTick >= 0) return true;
        if (state.kunAnimEndTick >= 0) return true;
        if (state.tailBitePhase > 0) return true;

        // --- 申请状态 ---
        if (state.sleepRequestEndTick >= 0) return true;
        if (state.hungerRequestEndTick >= 0) return true;
        if (state.askFoodPhase > 0) return true;
        if (state.snackCabinetPhase > 0) return true;
        if (state.goToBedPhase > 0) return true;

        // --- LonelinessState 独立事件 ---
        if (state.chokeEventActive) return true;
        if (state.escapeEventPhase > 0) return true;
        if (state.selfEatActive) return true;
        if (state.goheiDanceEndTick >= 0) return true;
        if (state.jijijiTrapped) return true;
        if (state.wildMaidTargetUUID != null) return true;
        if (state.fightArenaTargetUUID != null) return true;
        if (state.overeatingEventActive) return true;

        return false;
    }

    // ==================== 交互事件统一取消入口 ====================

    /**
     * 仅取消自给自足事件及自己吃相关的其他事件。
     */
    public static void cancelInteractionEventsForPullwb(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        LonelinessState state = STATES.get(maidId);
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
        }
        long gameTime = maid.level().getGameTime();
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }
        cancelOtherEventsForSelfEat(maid, state);
    }

    /**
     * 护食事件取消入口，同时清除野生女仆战斗状态。
     */
    public static void cancelInteractionEventsForFoodGuard(EntityMaid maid) {
        cancelInteractionEventsCommon(maid, true);
    }

    public static void cancelInteractionEventsForPullear(EntityMaid maid) {
        cancelInteractionEventsCommon(maid, false);
    }

    public static void cancelInteractionEventsForInjury(EntityMaid maid) {
        cancelInteractionEventsCommon(maid, false);
    }

    /**
     * 中断御币舞和清洁动画（动画ID=120）。
     */
    public static void cancelGoheiDanceAndCleanWbForPetReaction(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        if (state.goheiDanceEndTick >= 0) {
            interruptGoheiDance(maid, state);
        }
        if (state.cleanwbAnimEndTick >= 0) {
            state.cleanwbAnimEndTick = -1;
            if (maid.animationId == CLEANWB_ANIM_ID) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), 0));
            }
        }
    }

    /**
     * 被牵绳时取消女仆自发触发的事件及当前请求。
     */
    public static void cancelSelfTriggeredEventsOnLeash(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        cancelGoheiDanceAndCleanWbForPetReaction(maid);
        cancelHiGreeting(maid);
        if (state.activeRequestType != 0) {
            cancelActiveRequest(maid, state);
        }
    }

    /**
     * 取消打招呼动画（动画ID=100）。
     */
    public static void cancelHiGreeting(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        state.hiGreetEndTick = -1;
        if (maid.animationId == HI_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid,
                    new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * 陪伴睡觉期间处理摸头（动画ID=105）和抱抱（动画ID=106）动画的计时与恢复。
     */
    private static void managePetHeadAndHugWhileCompanionSleeping(EntityMaid maid, LonelinessState state, long gameTime) {
        if (ModConfig.CONFIG.petHeadEnabled.get()) {
            if (maid.animationId == PET_HEAD_ANIM_ID && state.petHeadAnimEndTick < 0) {
                state.petHeadAnimEndTick = gameTime + 52L;
            }
            if (state.petHeadAnimEndTick >= 0) {
                if (gameTime >= state.petHeadAnimEndTick) {
                    restorePetHeadAnim(maid, state);
                } else {
                    LivingEntity owner = maid.getOwner();
                    if (owner != null && owner.isAlive()) {
                        maid.getLookControl().setLookAt(owner);
                    }
                }
            }
        }
        if (ModConfig.CONFIG.hugEnabled.get()) {
            if (maid.animationId == HUG_ANIM_ID && state.hugAnimEndTick < 0) {
                state.hugAnimEndTick = gameTime + 50L;
            }
            if (state.hugAnimEndTick >= 0) {
                if (gameTime >= state.hugAnimEndTick) {
                    restoreHugAnim(maid, state);
                } else {
                    LivingEntity owner = maid.getOwner();
                    if (owner != null && owner.isAlive()) {
                        maid.getLookControl().setLookAt(owner);
                    }
                }
            }
        }
    }

    /**
     * 交互事件的公共取消逻辑。
     *
     * @param clearWildCombat 是否同时清除野生女仆战斗目标
     */
    private static void cancelInteractionEventsCommon(EntityMaid maid, boolean clearWildCombat) {
        UUID maidId = maid.getUUID();
        LonelinessState state = STATES.get(maidId);
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
        }
        long gameTime = maid.level().getGameTime();
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }
        cancelOtherEventsForSelfEat(maid, state);
        if (state.selfEatActive) {
            state.selfEatActive = false;
        }
        if (state.goheiDanceEndTick >= 0) {
            interruptGoheiDance(maid, state);
        }
        if (state.jijijiTrapped) {
            interruptJijiji(maid, state);
        }
        if (clearWildCombat && state.wildMaidTargetUUID != null) {
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
            state.wildMaidLastAttackTick = -1;
        }
        state.fightArenaTargetUUID = null;
        state.fightArenaLastAttackTick = -1;
        if (state.overeatingEventActive) {
            state.overeatingEventActive = false;
        }
        maid.getNavigation().stop();
    }

    /**
     * 取消任意正在进行的主动请求。
     */
    public static void cancelAnyActiveRequest(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state != null && state.activeRequestType != 0) {
            cancelActiveRequest(maid, state);
        }
    }

    /**
     * 仅取消饥饿请求。
     */
    public static void cancelHungerRequest(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state != null && state.activeRequestType == 6) {
            cancelActiveRequest(maid, state);
        }
    }

    /**
     * 供其他 Handler 调用：如果女仆正处于请求类型 5/6 的事件或悲伤动画中，
     * 立即终止该事件并恢复动画。
     *
     * @return true 如果确实取消了一个事件
     */
    public static boolean cancelSleepHungerSadEvents(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return false;

        boolean cancelled = false;

        if (state.activeRequestType == 5 || state.activeRequestType == 6) {
            cancelActiveRequest(maid, state);
            cancelled = true;
        }

        if (state.sadEventAnimEndTick >= 0L) {
            state.sadEventAnimEndTick = -1L;
            if (maid.animationId == SAD_ANIM_ID) {
                // 蹲坐中则回到蹲坐动画，否则回到站立
                if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 102;
                } else {
                    maid.animationId = 0;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
            cancelled = true;
        }

        return cancelled;
    }

    private static boolean hasConflictingInClassEvent(LonelinessState state) {
        return state.cleanwbAnimEndTick >= 0L
                || state.goheiDanceEndTick >= 0L
                || state.jijijiTrapped
                || state.chokeEventActive
                || state.kunAnimEndTick >= 0L
                || state.tailBitePhase > 0
                || state.askFoodPhase > 0
                || state.snackCabinetPhase > 0
                || state.goToBedPhase > 0
                || state.selfEatActive
                || state.selfReliancePhase > 0
                || state.fearBaotouAnimEndTick >= 0L
                || state.escapeEventPhase > 0
                || state.thunderComfortPhase > 0 || state.thunderComfortLookingForBed
                || state.overeatingEventActive
                || state.baotouAnimEndTick >= 0L
                || state.hitBaotouAnimEndTick >= 0L
                || state.yaowbAnimEndTick >= 0L
                || state.hiGreetEndTick >= 0L
                || state.guduAnimEndTick >= 0L;
    }

    private static boolean hasConflictingExternalEvent(EntityMaid maid) {
        return SlapHandler.isSlapActive(maid)
                || WbhurtHandler.isWbhurtActive(maid)
                || NightRaidHandler.isNightRaidActive(maid)
                || PullearHandler.isPullearActive(maid)
                || CompanionHandler.isCompanionActive(maid)
                || SleepWithYouHandler.isSleepWithYouActive(maid)
                || FleeHandler.isFleeActive(maid)
                || EscapeAttackHandler.isEscapeAttackActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)
                || MercyHandler.isMercyActive(maid)
                || MaidBellHandler.isBeggingActive(maid)
                || MaidBellHandler.isLostBellActive(maid)
                || MaidBellHandler.isPullbackActive(maid)
                || BegFoodHandler.isBegFoodActive(maid)
                || EatTogetherHandler.isEatTogetherActive(maid)
                || ComfortOwnerHandler.isComfortOwnerActive(maid)
                || LeashHandler.isLeashActive(maid)
                || MoreExpressionHandler.isMoreExpressionActive(maid)
                || AfraidWeaponHandler.isAfraidWeaponActive(maid)
                || LaowuPoseHandler.isPoseActive(maid)
                || FlattenHandler.isFlattenActive(maid)
                || MoreDanceHandler.isDanceActive(maid)
                || FoodGuardHandler.isGuardEventActive(maid)
                || TailPullInteractionHandler.isInteractionActive(maid)
                || HoldHandHandler.isHoldHandActive(maid)
                || BrushRequestHandler.isBrushRequestActive(maid)
                || GiftHandler.isGiftActive(maid)
                || MaidsitHandler.isInMaidsit(maid.getUUID());
    }

    /**
     * 获取指定请求类型在配置中的检测范围
     */
    private static double getRequestDetectionRange(int requestType) {
        return switch (requestType) {
            case 1 -> ModConfig.CONFIG.maidRequestPetHeadRange.get();
            case 2 -> ModConfig.CONFIG.maidRequestHugRange.get();
            case 3 -> ModConfig.CONFIG.maidRequestTailBrushRange.get();
            case 4 -> ModConfig.CONFIG.maidShowOffRange.get();
            case 5 -> ModConfig.CONFIG.sleepRequestRange.get();
            case 6 -> ModConfig.CONFIG.hungerEventRange.get();
            default -> 0.0;
        };
    }

    public static void triggerOvereatingCheck(EntityMaid maid) {
        if (!ModConfig.CONFIG.overeatingDeathEnabled.get()) return;
        if (maid.level().isClientSide()) return;
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int food = stats.food;
        int threshold = ModConfig.CONFIG.overeatingDeathFoodThreshold.get();
        if (food >= threshold) {
            UUID maidId = maid.getUUID();
            ServerLevel serverLevel = (ServerLevel) maid.level();
            long gameTime = serverLevel.getGameTime();
            LonelinessState state = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
            state.overeatingEventActive = true;
        }
    }

    // ═══ 野生女仆主动攻击（10 格扫描） ═══

    private static void scanWildMaidCombatTarget(EntityMaid maid, LonelinessState state, long gameTime) {
        if (maid.isTame()) return;
        if (!ModConfig.CONFIG.wildMaidFunEnabled.get()) return;
        // 已有锁定目标 → 跳过扫描
        if (state.wildMaidTargetUUID != null) {
            Entity target = ((ServerLevel) maid.level()).getEntity(state.wildMaidTargetUUID);
            if (target instanceof LivingEntity && target.isAlive()) return; // 仍在追踪
            // 目标已消失 → 恢复原任务
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
        }
        // 扫描附近10格内最近的未驯服女仆
        EntityMaid target = findNearestWildMaid(maid, 10.0);
        if (target != null) {
            state.wildMaidTargetUUID = target.getUUID();
            enterWildMaidAttackMode(maid, state);
        }
    }

    /**
     * 追击并攻击锁定的目标，目标消失、超出追踪距离或女仆被驯服时结束
     */
    private static void manageWildMaidCombat(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.wildMaidTargetUUID == null) return;
        // 女仆被驯服 → 中断战斗
        if (maid.isTame()) {
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
            state.wildMaidLastAttackTick = -1L;
            return;
        }
        // 掐脖子事件进行中则暂停
        if (state.chokeEventActive) return;
        // 睡眠中暂停战斗
        if (maid.isSleeping()) return;
        Entity target = ((ServerLevel) maid.level()).getEntity(state.wildMaidTargetUUID);
        if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
            // 距离检查：超过最大追踪距离 → 放弃
            double maxChaseRange = ModConfig.CONFIG.wildMaidMaxChaseRange.get();
            double maxChaseRangeSq = maxChaseRange * maxChaseRange;
            double distSq = maid.distanceToSqr(livingTarget);
            if (distSq > maxChaseRangeSq) {
                restoreWildMaidAttackMode(maid, state);
                state.wildMaidTargetUUID = null;
                state.wildMaidLastAttackTick = -1L;
                return;
            }
            // 坐下时停止寻路
            if (maid.isMaidInSittingPose()) {
                maid.getNavigation().stop();
                return;
            }
            if (distSq > 9.0) {  // > 3 格：寻路追击
                maid.getNavigation().moveTo(livingTarget.getX(), livingTarget.getY(), livingTarget.getZ(), 0.6);
            } else {  // ≤ 3 格：攻击
                maid.getNavigation().stop();
                // 攻击冷却：1秒 = 20 tick
                if (state.wildMaidLastAttackTick < 0L || gameTime - state.wildMaidLastAttackTick >= 20L) {
                    float attackDamage = (float) maid.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    livingTarget.hurt(maid.damageSources().mobAttack(maid), attackDamage);
                    maid.swing(InteractionHand.MAIN_HAND);
                    state.wildMaidLastAttackTick = gameTime;
                }
                maid.getLookControl().setLookAt(livingTarget);
            }
        } else {
            // 目标已消失 → 恢复原任务
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
            state.wildMaidLastAttackTick = -1L;
        }
    }

    private static EntityMaid findNearestWildMaid(EntityMaid self, double range) {
        double rangeSq = range * range;
        EntityMaid nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        AABB searchArea = self.getBoundingBox().inflate(range);
        for (EntityMaid other : self.level().getEntitiesOfClass(EntityMaid.class, searchArea)) {
            if (other == self) continue;
            if (!other.isAlive() || other.isTame()) continue;  // 只攻击未驯服女仆
            double distSq = self.distanceToSqr(other);
            if (distSq <= rangeSq && distSq < nearestDistSq) {
                nearest = other;
                nearestDistSq = distSq;
            }
        }
        return nearest;
    }

    // ═══ 野生女仆反击 ═══

    private static void handleWildMaidRetaliation(EntityMaid maid, LivingDamageEvent.Pre event) {
        if (maid.isTame()) return;
        if (!ModConfig.CONFIG.wildMaidRetaliationEnabled.get()) return;
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof LivingEntity livingAttacker) || attacker == maid) return;
        // 锁定攻击者并切换到攻击任务
        UUID maidId = maid.getUUID();
        long gameTime = maid.level().getGameTime();
        LonelinessState state = STATES.computeIfAbsent(maidId, k -> {
            LonelinessState s = new LonelinessState();
            s.lastSeenOwnerTick = gameTime;
            return s;
        });
        state.wildMaidTargetUUID = livingAttacker.getUUID();
        enterWildMaidAttackMode(maid, state);
    }

    // ═══ 野生女仆攻击模式辅助方法 ═══

    private static void enterWildMaidAttackMode(EntityMaid maid, LonelinessState state) {
        // 保存当前非战斗任务，攻击结束后恢复
        if (state.wildMaidSavedTask != null) return;
        IMaidTask currentTask = maid.getTask();
        if (isCombatTask(currentTask)) return;
        state.wildMaidSavedTask = currentTask;
        // 切换到 Touhou Little Maid 的近战攻击任务
        TaskManager.findTask(TaskAttack.UID).ifPresent(maid::setTask);
        // 锁定已有目标
        if (state.wildMaidTargetUUID != null) {
            Entity target = ((ServerLevel) maid.level()).getEntity(state.wildMaidTargetUUID);
            if (target instanceof LivingEntity livingTarget) {
                maid.setTarget(livingTarget);
            }
        }
    }

    private static void restoreWildMaidAttackMode(EntityMaid maid, LonelinessState state) {
        if (state.wildMaidSavedTask != null) {
            maid.setTask(state.wildMaidSavedTask);
            state.wildMaidSavedTask = null;
        }
        maid.setTarget(null);
    }

    private static void witnessPlayerAction(ServerLevel level, Player player, EntityMaid victim, double range) {
        AABB searchArea = victim.getBoundingBox().inflate(range);
        List<EntityMaid> nearbyTamedMaids = level.getEntitiesOfClass(
                EntityMaid.class, searchArea,
                m -> m != victim && m.isTame() && m.isAlive()
        );
        for (EntityMaid witness : nearbyTamedMaids) {
            // 目击的女仆好感 -2
            MaidStatsHandler.addHeart(witness, -2);
            // 随机台词：广播并显示红色气泡
            String rawText = WITNESS_KILL_MESSAGES[RANDOM.nextInt(WITNESS_KILL_MESSAGES.length)];
            broadcastMessage(witness, Component.literal(rawText));
            showRedChatBubble(witness, rawText);
        }
    }

    // ═══ 乱斗模式 ═══

    public static void enableFightMode(UUID playerUuid) {
        FIGHT_MODE_PLAYERS.add(playerUuid);
    }

    public static void disableFightMode(UUID playerUuid) {
        FIGHT_MODE_PLAYERS.remove(playerUuid);
    }

    private static void manageFightArenaCombat(EntityMaid maid, LonelinessState state, long gameTime) {
        if (FIGHT_MODE_PLAYERS.isEmpty()) {
            state.fightArenaTargetUUID = null;
            state.fightArenaLastAttackTick = -1L;
            return;
        }
        if (!maid.isAlive()) return;
        boolean fightModeNearby = false;
        ServerLevel serverLevel = (ServerLevel) maid.level();
        for (UUID playerUuid : FIGHT_MODE_PLAYERS) {
            Entity entity = serverLevel.getEntity(playerUuid);
            if (entity instanceof Player && maid.distanceToSqr(entity) <= 4096.0) {
                fightModeNearby = true;
                break;
            }
        }
        if (!fightModeNearby) {
            state.fightArenaTargetUUID = null;
            state.fightArenaLastAttackTick = -1L;
            return;
        }
        if (state.fightArenaTargetUUID != null) {
            Entity target = serverLevel.getEntity(state.fightArenaTargetUUID);
            if (!(target instanceof EntityMaid) || !target.isAlive() || target.distanceToSqr(maid) > 4096.0) {
                state.fightArenaTargetUUID = null;
            }
        }
        if (state.fightArenaTargetUUID == null) {
            List<EntityMaid> nearby = maid.level().getEntitiesOfClass(EntityMaid.class, maid.getBoundingBox().inflate(64.0));
            nearby.remove(maid);
            if (!nearby.isEmpty()) {
                state.fightArenaTargetUUID = nearby.get(RANDOM.nextInt(nearby.size())).getUUID();
            }
        }
        if (state.fightArenaTargetUUID == null) return;
        Entity target = serverLevel.getEntity(state.fightArenaTargetUUID);
        if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
            double distSq = maid.distanceToSqr(livingTarget);
            if (distSq > 9.0) {
                maid.getNavigation().moveTo(livingTarget.getX(), livingTarget.getY(), livingTarget.getZ(), 0.6);
            } else {
                maid.getNavigation().stop();
                if (state.fightArenaLastAttackTick < 0L || gameTime - state.fightArenaLastAttackTick >= 20L) {
                    float attackDamage = (float) maid.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    livingTarget.hurt(maid.damageSources().mobAttack(maid), attackDamage);
                    maid.swing(InteractionHand.MAIN_HAND);
                    state.fightArenaLastAttackTick = gameTime;
                }
                maid.getLookControl().setLookAt(livingTarget);
            }
        } else {
            state.fightArenaTargetUUID = null;
            state.fightArenaLastAttackTick = -1L;
        }
    }

    // ═══ 附近无目标的怪物转而攻击野生女仆 ═══

    private static void makeNearbyMonstersTargetMaid(EntityMaid maid) {
        if (!ModConfig.CONFIG.wildMaidMonsterTargetingEnabled.get()) return;
        if (maid.isTame()) return;
        double range = 16.0;
        AABB searchArea = maid.getBoundingBox().inflate(range);
        List<Mob> monsters = maid.level().getEntitiesOfClass(
                Mob.class,
                searchArea,
                mob -> mob instanceof Enemy
                        && mob.isAlive()
                        && (mob.getTarget() == null || !mob.getTarget().isAlive())
        );
        for (Mob monster : monsters) {
            monster.setTarget(maid);
        }
    }

    // ═══ 自主进食 ═══

    private static void manageSelfEatEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!ModConfig.CONFIG.selfEatEnabled.get()) {
            state.selfEatActive = false;
            return;
        }
        boolean selfRelianceActive = state.selfReliancePhase > 0;
        if (selfRelianceActive) {
            state.selfEatActive = false;
            return;
        }
        boolean thunderActive = state.thunderComfortPhase > 0 || state.thunderComfortLookingForBed;
        if (thunderActive) {
            state.selfEatActive = false;
            return;
        }
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) {
            state.selfEatActive = false;
            return;
        }

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        int food = stats != null ? stats.food : 50;
        int triggerLevel = ModConfig.CONFIG.selfEatTriggerFoodLevel.get();
        if (food > triggerLevel) {
            state.selfEatActive = false;
            return;
        }

        // Check if maid has work meal food
        if (!hasSelfEatFood(maid)) {
            state.selfEatActive = false;
            return;
        }

        if (!state.selfEatActive) {
            state.selfEatActive = true;
            cancelOtherEventsForSelfEat(maid, state);
            state.selfEatNextEatTick = gameTime; // eat immediately
        }

        // Eat at configured intervals
        if (!maid.isUsingItem() && gameTime >= state.selfEatNextEatTick) {
            forceWorkMealEat(maid, state);
            state.selfEatNextEatTick = gameTime + (ModConfig.CONFIG.selfEatIntervalSeconds.get()).intValue() * 20L;
        }
    }

    /**
     * Check if the maid has work-meal food in her hands or backpack.
     */
    private static boolean hasSelfEatFood(EntityMaid maid) {
        for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
            ItemStack stack = maid.getItemInHand(hand);
            if (!stack.isEmpty() && isWorkMealEdible(maid, stack)) {
                return true;
            }
        }
        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            ItemStack stack = backpackInv.getStackInSlot(i);
            if (!stack.isEmpty() && isWorkMealEdible(maid, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the maid has any food in her hands or backpack (not just work-meal food).
     */
    private static boolean hasAnyFoodInHandsOrBackpack(EntityMaid maid) {
        for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
            ItemStack stack = maid.getItemInHand(hand);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                return true;
            }
        }
        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            ItemStack stack = backpackInv.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWorkMealEdible(EntityMaid maid, ItemStack stack) {
        for (IMaidMeal meal : MaidMealManager.getMaidMeals(MaidMealType.WORK_MEAL)) {
            if (meal.canMaidEat(maid, stack, InteractionHand.MAIN_HAND)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Eat work-meal food from a hand; otherwise move one item from the backpack into a hand
     * (stashing the hand's previous item) and eat it.
     */
    private static void forceWorkMealEat(EntityMaid maid, LonelinessState state) {
        for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
            ItemStack stack = maid.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            for (IMaidMeal meal : MaidMealManager.getMaidMeals(MaidMealType.WORK_MEAL)) {
                if (meal.canMaidEat(maid, stack, hand)) {
                    meal.onMaidEat(maid, stack, hand);
                    return;
                }
            }
        }
        InteractionHand targetHand;
        if (maid.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            targetHand = InteractionHand.MAIN_HAND;
        } else if (maid.getItemInHand(InteractionHand.OFF_HAND).isEmpty()) {
            targetHand = InteractionHand.OFF_HAND;
        } else {
            targetHand = InteractionHand.OFF_HAND;
        }
        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            ItemStack stack = backpackInv.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            IMaidMeal edibleMeal = null;
            for (IMaidMeal meal : MaidMealManager.getMaidMeals(MaidMealType.WORK_MEAL)) {
                if (meal.canMaidEat(maid, stack, targetHand)) {
                    edibleMeal = meal;
                    break;
                }
            }
            if (edibleMeal == null) continue;
            ItemStack foodStack = backpackInv.extractItem(i, 1, false);
            if (foodStack.isEmpty()) continue;
            ItemStack handStack = maid.getItemInHand(targetHand).copy();
            maid.setItemInHand(targetHand, foodStack);
            if (!handStack.isEmpty()) {
                maid.memoryHandItemStack(handStack);
            }
            edibleMeal.onMaidEat(maid, foodStack, targetHand);
            return;
        }
    }

    private static void cancelOtherEventsForSelfEat(EntityMaid maid, LonelinessState state) {
        // 取消主动请求事件
        if (state.activeRequestType != 0) {
            cancelActiveRequest(maid, state);
        }
        // 取消主动求食事件
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
        // 取消零食柜事件
        if (state.snackCabinetPhase > 0) {
            exitSnackCabinetEvent(maid, state);
        }
        // 取消睡觉事件
        if (state.goToBedPhase > 0) {
            endGoToBedEvent(maid, state);
        }
        // 取消主动清洗嘴部事件
        if (state.cleanwbAnimEndTick >= 0L) {
            state.cleanwbAnimEndTick = -1L;
            if (maid.animationId == CLEANWB_ANIM_ID) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        }
        // 取消睡着事件
        if (state.kunAnimEndTick >= 0L) {
            state.kunAnimEndTick = -1L;
            if (maid.animationId == KUN_ANIM_ID) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        }
        // 取消主动求咬尾事件
        if (state.tailBitePhase > 0) {
            state.tailBitePhase = 0;
            state.tailBiteAnimEndTick = -1L;
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        // 取消状态异常中的伤心事件
        if (state.sadEventAnimEndTick >= 0L) {
            state.sadEventAnimEndTick = -1L;
            if (maid.animationId == SAD_ANIM_ID) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        }
        // 取消状态异常中的恐惧事件
        if (state.fearBaotouAnimEndTick >= 0L) {
            endFearEvent(maid, state);
        }
        // 取消状态异常中的逃离事件
        if (state.escapeEventPhase > 0) {
            endEscapeEvent(maid, state);
        }
        // 取消打雷安抚事件
        if (state.thunderComfortPhase > 0) {
            state.thunderComfortPhase = 0;
            maid.getNavigation().stop();
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);
            if (maid.animationId == THUNDER_COMFORT_ANIM_ID) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        state.thunderComfortLookingForBed = false;
        // 取消窒息事件
        if (state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }
    }

    // ==================== 自给自足事件 ====================

    private static void manageSelfRelianceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // 事件进行中：处理逃窜或推进各阶段
        if (state.selfReliancePhase > 0) {
            if (state.selfReliancePanicPhase > 0) {
                manageSelfReliancePanic(maid, state, gameTime);
            } else if (state.selfReliancePanicPendingTick >= 0L) {
                // 等待逃窜延迟生效
                if (gameTime >= state.selfReliancePanicPendingTick) {
                    Entity attacker = resolveSelfReliancePanicAttacker(maid, state);
                    state.selfReliancePanicPendingTick = -1L;
                    if (attacker != null) {
                        enterSelfReliancePanic(maid, state, attacker, gameTime);
                    } else {
                        endSelfRelianceEvent(maid, state, gameTime);
                    }
                } else {
                    // 延迟未到，继续自给自足寻路
                    runSelfReliancePhases(maid, state, gameTime);
                }
            } else {
                runSelfReliancePhases(maid, state, gameTime);
            }
            return;
        }

        if (gameTime % 100L != 0) return;
        tryTriggerSelfRelianceEvent(maid, state, gameTime);
    }

    private static Entity resolveSelfReliancePanicAttacker(EntityMaid maid, LonelinessState state) {
        if (state.selfReliancePanicAttackerId == null) return null;
        if (!(maid.level() instanceof ServerLevel serverLevel)) return null;

        for (ServerPlayer player : serverLevel.getServer().getPlayerList().getPlayers()) {
            if (player.getUUID().equals(state.selfReliancePanicAttackerId)) {
                return player;
            }
        }
        return null;
    }

    private static void tryTriggerSelfRelianceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;

        if (!ModConfig.CONFIG.selfRelianceEnabled.get()) return;
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) return;
        if (maid.isPassenger()) return;
        if (state.selfReliancePhase > 0) return;
        if (state.selfRelianceCooldownEnd >= 0L && gameTime < state.selfRelianceCooldownEnd) return;

        // 检查是否有其他事件活跃
        if (otherEventActiveForSelfReliance(state)) return;
        // 孤独状态下不触发
        if (state.isLonely) return;

        // 检查饱食度
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
        int food = stats.food;

        int triggerLevel = ModConfig.CONFIG.selfRelianceFoodThreshold.get();
        if (food >= triggerLevel) return;

        if (hasAnyFoodInHandsOrBackpack(maid)) return;

        // 查找容器
        double range = ModConfig.CONFIG.selfRelianceSearchRange.get();
        BlockPos containerPos = findFoodContainer(maid, range);
        if (containerPos == null) return;

        // 检查女仆是否能到达容器
        if (!canMaidReachContainer(maid, containerPos)) return;

        // 触发事件
        cancelOtherEventsForSelfReliance(maid, state);

        saveWorkModeAndSwitchToIdle(maid, state);

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
            MaidsitHandler.leaveMaidsit(maid);
        }

        state.selfReliancePhase = 1;
        state.selfRelianceTargetPos = containerPos;
        state.selfRelianceOriginX = maid.getX();
        state.selfRelianceOriginY = maid.getY();
        state.selfRelianceOriginZ = maid.getZ();
        state.selfRelianceStartTick = gameTime;
        state.selfReliancePhaseStartTick = gameTime;
        state.selfRelianceSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        state.selfRelianceNoProgressCheckTick = -1L;

        // 按配置倍率调整移动速度
        double multiplier = ModConfig.CONFIG.selfRelianceSpeedMultiplier.get();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed * multiplier);

        // 文本提示
        String rawText = getSelfRelianceMessage(maid);
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 开始寻路
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(containerPos.getX() + 0.5, containerPos.getY() + 1.0, containerPos.getZ() + 0.5, 0.6);
        setSneakAnimation(maid);
    }

    private static boolean otherEventActiveForSelfReliance(LonelinessState state) {
        return state.activeRequestType != 0
                || state.askFoodPhase > 0
                || state.snackCabinetPhase > 0
                || state.chokeEventActive
                || state.cleanwbAnimEndTick >= 0L
                || state.thunderComfortPhase > 0
                || state.thunderComfortLookingForBed
                || state.fearBaotouAnimEndTick >= 0L
                || state.sadEventAnimEndTick >= 0L
                || state.kunAnimEndTick >= 0L
                || state.tailBitePhase > 0
                || state.escapeEventPhase > 0
                || state.goheiDanceEndTick >= 0L
                || state.selfEatActive;
    }

    private static void runSelfReliancePhases(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        if (maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID())) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        if (state.selfRelianceStartTick >= 0L && gameTime - state.selfRelianceStartTick > 1200L) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        if (state.selfRelianceTargetPos == null) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }

        if (state.selfReliancePhase == 1) {
            // Phase 1: Navigate to container
            BlockPos targetPos = state.selfRelianceTargetPos;
            double distSq = maid.distanceToSqr(targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5);
            if (distSq <= 4.0) {
                maid.getNavigation().stop();
                stopSneakAnimation(maid);
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed);
                state.selfReliancePhase = 2;
                state.selfReliancePhaseStartTick = gameTime;
            } else {
                if (maid.getNavigation().isStuck()) {
                    endSelfRelianceEvent(maid, state, gameTime);
                    return;
                }
                // 卡住检测：每5秒检测位置移动量
                if (state.selfRelianceNoProgressCheckTick < 0L) {
                    state.selfRelianceNoProgressCheckTick = gameTime;
                    state.selfRelianceNoProgressX = maid.getX();
                    state.selfRelianceNoProgressY = maid.getY();
                    state.selfRelianceNoProgressZ = maid.getZ();
                } else if (gameTime - state.selfRelianceNoProgressCheckTick >= 100L) {
                    double movedSq = maid.distanceToSqr(
                            state.selfRelianceNoProgressX,
                            state.selfRelianceNoProgressY,
                            state.selfRelianceNoProgressZ);
                    if (movedSq < 0.25) {
                        endSelfRelianceEvent(maid, state, gameTime);
                        return;
                    }
                    state.selfRelianceNoProgressCheckTick = gameTime;
                    state.selfRelianceNoProgressX = maid.getX();
                    state.selfRelianceNoProgressY = maid.getY();
                    state.selfRelianceNoProgressZ = maid.getZ();
                }
                openBlockingDoorOrGate(maid);
                maid.getNavigation().moveTo(targetPos.getX() + 0.5, targetPos.getY() + 1.0, targetPos.getZ() + 0.5, 0.6);
                if (maid.animationId != SNEAK_ANIM_ID) {
                    setSneakAnimation(maid);
                }
            }
        } else if (state.selfReliancePhase == 2) {
            // Phase 2: 1秒后播放特定动画
            if (gameTime - state.selfReliancePhaseStartTick >= 20L) {
                playUseMainhandAnimation(maid);
                openContainerEffect(maid, state.selfRelianceTargetPos, true);
                state.selfReliancePhase = 3;
                state.selfReliancePhaseStartTick = gameTime;
            }
        } else if (state.selfReliancePhase == 3) {
            maid.getNavigation().stop();
            maid.setDeltaMovement(0, maid.getDeltaMovement().y, 0);
            // Phase 3: 2秒动画结束后偷取并闭合
            if (gameTime - state.selfReliancePhaseStartTick >= 40L) {
                stealBestFoodFromContainer(maid, state);
                openContainerEffect(maid, state.selfRelianceTargetPos, false);
                resetMaidAnimation(maid);
                state.selfReliancePhase = 4;
            }
        } else if (state.selfReliancePhase == 4) {
            // Phase 4: Navigate back
            double distSq = maid.distanceToSqr(state.selfRelianceOriginX, state.selfRelianceOriginY, state.selfRelianceOriginZ);
            if (distSq <= 4.0) {
                endSelfRelianceEvent(maid, state, gameTime);
            } else {
                openBlockingDoorOrGate(maid);
                maid.getNavigation().moveTo(state.selfRelianceOriginX, state.selfRelianceOriginY, state.selfRelianceOriginZ, 0.6);
            }
        }
    }

    // ==================== 自给自足逃窜事件 ====================

    private static void enterSelfReliancePanic(EntityMaid maid, LonelinessState state, Entity attacker, long gameTime) {
        String rawText = SELF_RELIANCE_PANIC_MESSAGES[RANDOM.nextInt(SELF_RELIANCE_PANIC_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 播放逃窜动画
        maid.animationId = SELF_RELIANCE_PANIC_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), SELF_RELIANCE_PANIC_ANIM_ID));

        // 恢复原移动速度
        if (state.selfRelianceSavedSpeed > 0.0) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed);
        }

        // 计算逃命方向：从攻击者指向女仆位置方向延伸
        double fleeDistance = ModConfig.CONFIG.selfReliancePanicFleeDistance.get();
        double dx = maid.getX() - attacker.getX();
        double dz = maid.getZ() - attacker.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 0.001) {
            dx = dx / dist;
            dz = dz / dist;
        } else {
            // 攻击者和女仆位置重合时向X+方向逃窜
            dx = 1.0;
            dz = 0.0;
        }

        double targetX = attacker.getX() + dx * fleeDistance;
        double targetZ = attacker.getZ() + dz * fleeDistance;

        state.selfReliancePanicPhase = 1;
        state.selfReliancePanicStartTick = gameTime;
        state.selfReliancePanicEndTick = gameTime + ModConfig.CONFIG.selfReliancePanicDurationSeconds.get() * 20L;
        state.selfReliancePanicFleeTargetX = targetX;
        state.selfReliancePanicFleeTargetY = maid.getY();
        state.selfReliancePanicFleeTargetZ = targetZ;
        state.selfReliancePanicCircleStartTick = -1L;

        // 立即开始逃窜寻路
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(targetX, maid.getY(), targetZ, 0.6);
    }

    private static void manageSelfReliancePanic(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        if (maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID())) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        // 总持续时间到期，结束逃窜和整个自给自足事件
        if (state.selfReliancePanicEndTick >= 0L && gameTime >= state.selfReliancePanicEndTick) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }

        // 动画持续时间控制：到期强制结束，提前则强制开始
        int animDurationTicks = ModConfig.CONFIG.selfReliancePanicAnimDurationSeconds.get() * 20;
        if (maid.animationId == SELF_RELIANCE_PANIC_ANIM_ID
                && gameTime >= state.selfReliancePanicStartTick + animDurationTicks) {
            resetMaidAnimation(maid);
        } else if (maid.animationId != SELF_RELIANCE_PANIC_ANIM_ID
                && gameTime < state.selfReliancePanicStartTick + animDurationTicks) {
            maid.animationId = SELF_RELIANCE_PANIC_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), SELF_RELIANCE_PANIC_ANIM_ID));
        }

        if (state.selfReliancePanicPhase == 1) {
            // Phase 1: 逃往目标位置
            double distSq = maid.distanceToSqr(
                    state.selfReliancePanicFleeTargetX,
                    state.selfReliancePanicFleeTargetY,
                    state.selfReliancePanicFleeTargetZ);
            if (distSq <= 4.0) {
                maid.getNavigation().stop();
                state.selfReliancePanicPhase = 2;
                state.selfReliancePanicCircleStartTick = gameTime;
                state.selfReliancePanicCircleCenterX = maid.getX();
                state.selfReliancePanicCircleCenterZ = maid.getZ();
            } else {
                maid.getNavigation().moveTo(
                        state.selfReliancePanicFleeTargetX,
                        state.selfReliancePanicFleeTargetY,
                        state.selfReliancePanicFleeTargetZ, 0.6);
            }
        } else if (state.selfReliancePanicPhase == 2) {
            // Phase 2: 绕圈跑
            long elapsedCircle = gameTime - state.selfReliancePanicCircleStartTick;
            // 每10 tick绕完一圈
            double angle = (elapsedCircle % 10L) * (2.0 * Math.PI / 10.0);
            double radius = 2.0;
            double circleX = state.selfReliancePanicCircleCenterX + Math.cos(angle) * radius;
            double circleZ = state.selfReliancePanicCircleCenterZ + Math.sin(angle) * radius;
            maid.getNavigation().moveTo(circleX, maid.getY(), circleZ, 0.6);
        }
    }

    private static BlockPos findFoodContainer(EntityMaid maid, double range) {
        BlockPos maidPos = maid.blockPosition();
        int intRange = (int) Math.ceil(range);
        double rangeSq = range * range;
        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        for (int dx = -intRange; dx <= intRange; dx++) {
            for (int dy = -intRange; dy <= intRange; dy++) {
                for (int dz = -intRange; dz <= intRange; dz++) {
                    BlockPos checkPos = maidPos.offset(dx, dy, dz);
                    if (maidPos.distSqr(checkPos) > rangeSq) continue;

                    BlockEntity be = maid.level().getBlockEntity(checkPos);
                    BlockPos storagePos = null;

                    if (be instanceof Container container && containerHasFood(container, maid)) {
                        storagePos = checkPos;
                    } else if (be instanceof TileEntityPicnicMat) {
                        TileEntityPicnicMat matCenter = resolvePicnicMatStorage(maid.level(), checkPos);
                        if (matCenter != null && picnicMatHasFood(matCenter, maid)) {
                            storagePos = matCenter.getBlockPos();
                        }
                    }

                    if (storagePos != null) {
                        double distSq = maid.distanceToSqr(storagePos.getX() + 0.5, storagePos.getY() + 0.5, storagePos.getZ() + 0.5);
                        if (distSq < nearestDistSq) {
                            nearestDistSq = distSq;
                            nearest = storagePos;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * 用寻路检查女仆是否能到达容器。
     * 容器通常是完整方块（箱子等），女仆无法站在其位置上，
     * 因此检查容器的相邻可站立位置和正上方位置。
     */
    private static boolean canMaidReachContainer(EntityMaid maid, BlockPos containerPos) {
        boolean canOpenDoor = maid.getConfigManager().isOpenDoor();
        boolean canOpenFenceGate = maid.getConfigManager().isOpenFenceGate();
        // 尝试多个候选目标位置
        BlockPos[] candidates = {
                containerPos.above(),
                containerPos.north(),
                containerPos.south(),
                containerPos.west(),
                containerPos.east()
        };

        for (BlockPos candidate : candidates) {
            Path path = maid.getNavigation().createPath(candidate, 1);
            if (path != null && path.canReach()) {
                // 使用 Path 的 end node 位置检查是否足够接近目标
                Node endNode = path.getEndNode();
                if (endNode != null) {
                    double dx = endNode.x + 0.5 - (containerPos.getX() + 0.5);
                    double dy = endNode.y + 0.5 - (containerPos.getY() + 0.5);
                    double dz = endNode.z + 0.5 - (containerPos.getZ() + 0.5);
                    if (dx * dx + dy * dy + dz * dz <= 2.0) {
                        // 检查路径是否被无法打开的木门/栅栏门阻挡
                        if (canOpenDoor && canOpenFenceGate || !pathBlockedByClosedDoorOrGate(maid, path, canOpenDoor, canOpenFenceGate)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean pathBlockedByClosedDoorOrGate(EntityMaid maid, Path path, boolean canOpenDoor, boolean canOpenFenceGate) {
        // 门和栅栏门都能打开时不会被阻挡
        if (canOpenDoor && canOpenFenceGate) return false;
        if (!(maid.level() instanceof ServerLevel serverLevel)) return false;

        for (int i = Math.max(path.getNextNodeIndex(), 0); i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            if (node == null) continue;
            BlockState blockState = serverLevel.getBlockState(new BlockPos(node.x, node.y, node.z));
            if (blockState.getBlock() instanceof DoorBlock doorBlock) {
                if (!canOpenDoor && !doorBlock.isOpen(blockState)) return true;
                continue;
            }
            if (blockState.getBlock() instanceof FenceGateBlock) {
                if (!canOpenFenceGate && !blockState.getValue(FenceGateBlock.OPEN)) return true;
            }
        }
        return false;
    }

    private static boolean containerHasFood(Container container, EntityMaid maid) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD) && stack.getFoodProperties(maid) != null) {
                return true;
            }
        }
        return false;
    }

    private static TileEntityPicnicMat resolvePicnicMatStorage(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof TileEntityPicnicMat pm)) return null;
        BlockPos center = pm.getCenterPos();
        if (center == null || center.equals(BlockPos.ZERO)) return null;
        if (!(level.getBlockEntity(center) instanceof TileEntityPicnicMat centerPm)) return null;
        return centerPm;
    }

    private static boolean picnicMatHasFood(TileEntityPicnicMat matCenter, EntityMaid maid) {
        ItemStackHandler handler = matCenter.getHandler();
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                if (stack.getFoodProperties(maid) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void openBlockingDoorOrGate(EntityMaid maid) {
        Path path = maid.getNavigation().getPath();
        if (path == null || path.isDone() || path.getNodeCount() == 0) {
            return;
        }
        boolean canOpenDoor = maid.getConfigManager().isOpenDoor();
        boolean canOpenFenceGate = maid.getConfigManager().isOpenFenceGate();
        if (!canOpenDoor && !canOpenFenceGate) {
            return;
        }

        if (!(maid.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Look at the next two path nodes and open any closed door or fence gate on them
        int nextIndex = path.getNextNodeIndex();
        for (int offset = 0; offset < 2; offset++) {
            int idx = Math.min(nextIndex + offset, path.getNodeCount() - 1);
            Node node = path.getNode(idx);
            if (node == null) continue;
            BlockPos nodePos = new BlockPos(node.x, node.y, node.z);
            BlockState blockState = serverLevel.getBlockState(nodePos);

            if (blockState.getBlock() instanceof DoorBlock doorBlock) {
                if (canOpenDoor && !doorBlock.isOpen(blockState)) {
                    doorBlock.setOpen(maid, serverLevel, blockState, nodePos, true);
                }
            } else if (blockState.getBlock() instanceof FenceGateBlock) {
                if (canOpenFenceGate && !blockState.getValue(FenceGateBlock.OPEN)) {
                    serverLevel.setBlock(nodePos, blockState.setValue(FenceGateBlock.OPEN, true), 10);
                    serverLevel.playSound(null, nodePos.getX() + 0.5, nodePos.getY() + 0.5, nodePos.getZ() + 0.5,
                            net.minecraft.sounds.SoundEvents.FENCE_GATE_OPEN,
                            net.minecraft.sounds.SoundSource.BLOCKS, 1.0F,
                            serverLevel.random.nextFloat() * 0.1F + 0.9F);
                    serverLevel.gameEvent(maid, net.minecraft.world.level.gameevent.GameEvent.BLOCK_OPEN, nodePos);
                }
            }
        }
    }

    private static void stealBestFoodFromContainer(EntityMaid maid, LonelinessState state) {
        if (state.selfRelianceTargetPos == null) return;

        BlockPos targetPos = state.selfRelianceTargetPos;
        BlockEntity be = maid.level().getBlockEntity(targetPos);
        if (be == null) return;

        TileEntityPicnicMat matEntity = null;
        ItemStackHandler matHandler = null;
        Container container = null;

        if (be instanceof TileEntityPicnicMat mat) {
            matEntity = mat;
            matHandler = mat.getHandler();
        } else if (be instanceof Container c) {
            container = c;
        } else {
            return;
        }

        int bestSlot = -1;
        int bestNutrition = -1;
        float bestSaturation = -1.0F;

        if (matHandler != null) {
            for (int i = 0; i < matHandler.getSlots(); i++) {
                ItemStack stack = matHandler.getStackInSlot(i);
                if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) continue;
                FoodProperties foodProperties = stack.getFoodProperties(maid);
                if (foodProperties == null) continue;
                int nutrition = foodProperties.nutrition();
                float saturation = foodProperties.saturation();
                if (nutrition > bestNutrition || (nutrition == bestNutrition && saturation > bestSaturation)) {
                    bestNutrition = nutrition;
                    bestSaturation = saturation;
                    bestSlot = i;
                }
            }
        } else {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) continue;
                FoodProperties foodProperties = stack.getFoodProperties(maid);
                if (foodProperties == null) continue;
                int nutrition = foodProperties.nutrition();
                float saturation = foodProperties.saturation();
                if (nutrition > bestNutrition || (nutrition == bestNutrition && saturation > bestSaturation)) {
                    bestNutrition = nutrition;
                    bestSaturation = saturation;
                    bestSlot = i;
                }
            }
        }

        if (bestSlot < 0) return;

        ItemStack taken;
        if (matHandler != null) {
            taken = matHandler.extractItem(bestSlot, 1, false);
            if (matEntity != null) {
                matEntity.refresh();
            }
        } else {
            taken = container.removeItem(bestSlot, 1);
        }

        if (taken.isEmpty()) return;

        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        ItemStack toInsert = taken.copy();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            toInsert = backpackInv.insertItem(i, toInsert, false);
            if (toInsert.isEmpty()) break;
        }
        if (!toInsert.isEmpty()) {
            net.minecraft.world.entity.item.ItemEntity itemEntity = new net.minecraft.world.entity.item.ItemEntity(
                    maid.level(), maid.getX(), maid.getY() + 0.5, maid.getZ(), toInsert);
            maid.level().addFreshEntity(itemEntity);
        }
    }

    private static void openContainerEffect(EntityMaid maid, BlockPos pos, boolean open) {
        if (pos == null) return;
        ServerLevel level = (ServerLevel) maid.level();
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return;

        BlockState state = level.getBlockState(pos);
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        float pitch = level.random.nextFloat() * 0.1F + 0.9F;

        if (be instanceof TileEntitySnackCabinet) {
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.BARREL_OPEN : net.minecraft.sounds.SoundEvents.BARREL_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity) {
            if (state.hasProperty(net.minecraft.world.level.block.BarrelBlock.OPEN)) {
                level.setBlock(pos, state.setValue(net.minecraft.world.level.block.BarrelBlock.OPEN, open), 3);
            }
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.BARREL_OPEN : net.minecraft.sounds.SoundEvents.BARREL_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.EnderChestBlockEntity) {
            level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.ENDER_CHEST_OPEN : net.minecraft.sounds.SoundEvents.ENDER_CHEST_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity) {
            level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.SHULKER_BOX_OPEN : net.minecraft.sounds.SoundEvents.SHULKER_BOX_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity) {
            level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.CHEST_OPEN : net.minecraft.sounds.SoundEvents.CHEST_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        }
    }

    static void endSelfRelianceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.selfReliancePhase == 0) return;
        if (state.selfRelianceTargetPos != null) {
            openContainerEffect(maid, state.selfRelianceTargetPos, false);
        }
        if (maid.animationId == SNEAK_ANIM_ID || maid.animationId == USE_MAINHAND_ANIM_ID || maid.animationId == SELF_RELIANCE_PANIC_ANIM_ID) {
            resetMaidAnimation(maid);
        }
        if (state.selfRelianceSavedSpeed > 0) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed);
        }
        state.selfReliancePhase = 0;
        state.selfRelianceTargetPos = null;
        state.selfReliancePhaseStartTick = -1;
        state.selfRelianceStartTick = -1;
        state.selfRelianceSavedSpeed = 0;
        state.selfRelianceNoProgressCheckTick = -1;
        state.selfReliancePanicPhase = 0;
        state.selfReliancePanicStartTick = -1;
        state.selfReliancePanicEndTick = -1;
        state.selfReliancePanicCircleStartTick = -1;
        state.selfReliancePanicPendingTick = -1;
        state.selfReliancePanicAttackerId = null;
        maid.getNavigation().stop();
        state.selfRelianceCooldownEnd = gameTime + (long) ModConfig.CONFIG.selfRelianceCooldownSeconds.get() * 20L;
        restoreWorkMode(maid, state);
    }

    //==================== 动画辅助（设置动画并记录 animationRecordTime） ====================

    private static void setSneakAnimation(EntityMaid maid) {
        maid.animationId = SNEAK_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
    }

    private static void stopSneakAnimation(EntityMaid maid) {
        if (maid.animationId == SNEAK_ANIM_ID) {
            resetMaidAnimation(maid);
        }
    }

    private static void playUseMainhandAnimation(EntityMaid maid) {
        maid.animationId = USE_MAINHAND_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
    }

    /**
     * 恢复女仆默认动画（sit 或普通）
     */
    private static void resetMaidAnimation(EntityMaid maid) {
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
        } else {
            maid.animationId = 102;
        }
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
    }

    private static void cancelOtherEventsForSelfReliance(EntityMaid maid, LonelinessState state) {
        cancelOtherEventsForSelfEat(maid, state);
        if (state.selfEatActive) {
            state.selfEatActive = false;
        }
    }

    private static String getSelfRelianceMessage(EntityMaid maid) {
        String rawText = SELF_RELIANCE_MESSAGES_TEMPLATE[RANDOM.nextInt(SELF_RELIANCE_MESSAGES_TEMPLATE.length)];
        if (rawText.contains("#MAID_MODEL_NAME#")) {
            rawText = rawText.replace("#MAID_MODEL_NAME#", getMaidModelDisplayName(maid));
        }

        return rawText;
    }

    private static String getMaidModelDisplayName(EntityMaid maid) {
        Optional<MaidModelInfo> info = ServerCustomPackLoader.SERVER_MAID_MODELS.getInfo(maid.getModelId());
        if (info.isPresent()) {
            try {
                return ParseI18n.parse(info.get().getName()).getString();
            } catch (Exception ignored) {
            }
        }

        return maid.getModelId();
    }

    private static class LonelinessState {
        boolean isLonely;
        long lastSeenOwnerTick;
        long lastSpeakTick;
        long beggingEndTick = -1L;
        boolean playerInsideGreetRange;
        long hiGreetEndTick = -1L;
        long guduAnimEndTick = -1L;
        double savedSpeed;
        long baotouWatchStartTick = -1L;
        long baotouAnimEndTick = -1L;
        long baotouCooldownEndTick = -1L;
        long hitBaotouAnimEndTick = -1L;
        long yaowbAnimEndTick = -1L;
        boolean wasWalking;
        long petHeadAnimEndTick = -1L;
        long hugAnimEndTick = -1L;
        long maidRequestPetHeadCooldownEnd = -1L;
        long maidRequestHugCooldownEnd = -1L;
        long maidRequestTailBrushCooldownEnd = -1L;
        long maidRequestAnyTriggerTick = -1L;
        long heartOtherTamedMaidCooldownEnd = -1L;
        long maidShowOffCooldownEnd = -1L;
        int activeRequestType = 0;
        java.util.UUID requestingPlayerId;
        long showOffEndTick = -1L;
        double savedSpeedForTailBrush;
        long kunAnimEndTick = -1L;
        long kunEventCooldownEnd = -1L;
        long maidSleepRequestCooldownEnd = -1L;
        long sleepRequestEndTick = -1L;
        long maidHungerRequestCooldownEnd = -1L;
        long hungerRequestEndTick = -1L;
        long tailBiteCooldownEnd = -1L;
        long tailBiteAnimEndTick = -1L;
        int tailBitePhase = 0;
        long sleepLowTalkCooldownEnd = -1L;
        long sleepHighTalkCooldownEnd = -1L;
        long foodLowTalkCooldownEnd = -1L;
        long foodHighTalkCooldownEnd = -1L;
        long heartLowTalkCooldownEnd = -1L;
        boolean heartHighBuffActive;
        boolean heartLowBuffActive;
        boolean sleepHighBuffActive;
        boolean sleepLowBuffActive;
        boolean foodHighBuffActive;
        boolean foodLowBuffActive;
        boolean allHighBuffActive;
        long allHighBuffSpeechCooldownEnd = -1L;
        long starvingLastDamageTick = -1L;
        long starvingLastSpeechTick = -1L;
        long suddenDeathLastDamageTick = -1L;
        long suddenDeathLastSpeechTick = -1L;
        long sadEventAnimEndTick = -1L;
        long sadEventCooldownEnd = -1L;
        long fearBaotouAnimEndTick = -1L;
        double fearBaotouSavedSpeed;
        int escapeEventPhase = 0;
        long escapeEventBaotouEndTick = -1L;
        long escapeEventFleeEndTick = -1L;
        double escapeEventFleeTargetX;
        double escapeEventFleeTargetY;
        double escapeEventFleeTargetZ;
        long begForMercyLastTalkTick = -1L;
        int thunderComfortPhase = 0;
        long thunderComfortLastTalkTick = -1L;
        java.util.UUID thunderComfortTargetPlayerId;
        long thunderComfortCooldownEnd = -1L;
        double thunderComfortSavedSpeed;
        boolean thunderComfortLookingForBed;
        long thunderComfortBedSearchLastTalkTick = -1L;
        IMaidTask savedWorkTask;
        long darknessHeartCooldownEnd = -1L;
        boolean overeatingEventActive;
        long overeatingLastDamageTick = -1L;
        long overeatingLastSpeechTick = -1L;
        boolean chokeEventActive;
        java.util.UUID chokePlayerUUID;
        long chokeLastDamageTick = -1L;
        long chokeLastSpeechTick = -1L;
        long chokeLastLoadingSoundTick = -1L;
        double chokeSavedSpeed;
        long cleanwbAnimEndTick = -1L;
        long cleanwbCooldownEnd = -1L;
        java.util.UUID wildMaidTargetUUID;
        long wildMaidLastAttackTick = -1L;
        IMaidTask wildMaidSavedTask;
        java.util.UUID fightArenaTargetUUID;
        long fightArenaLastAttackTick = -1L;
        int askFoodPhase = 0;
        java.util.UUID askFoodOwnerUUID;
        long askFoodEndTick = -1L;
        long askFoodCooldownEnd = -1L;
        double askFoodSavedSpeed;
        long askFoodLastTalkTick = -1L;
        int snackCabinetPhase = 0;
        BlockPos snackCabinetTargetPos;
        long snackCabinetCooldownEnd = -1L;
        int goToBedPhase = 0;
        BlockPos goToBedTargetPos;
        long goToBedCooldownEnd = -1L;
        long goToBedSearchStartTick = -1L;
        long goToBedLastTalkTick = -1L;
        long goToBedFleeEndTick = -1L;
        double goToBedFleeTargetX;
        double goToBedFleeTargetZ;
        int goToBedFleeSubPhase = 0;
        long goToBedFleeCircleStartTick = -1L;
        double goToBedFleeCircleCenterX;
        double goToBedFleeCircleCenterZ;
        boolean selfEatActive;
        long selfEatNextEatTick = -1L;
        int selfReliancePhase = 0;
        BlockPos selfRelianceTargetPos;
        double selfRelianceOriginX;
        double selfRelianceOriginY;
        double selfRelianceOriginZ;
        long selfRelianceStartTick = -1L;
        long selfReliancePhaseStartTick = -1L;
        long selfRelianceCooldownEnd = -1L;
        double selfRelianceSavedSpeed;
        long selfRelianceNoProgressCheckTick = -1L;
        double selfRelianceNoProgressX;
        double selfRelianceNoProgressY;
        double selfRelianceNoProgressZ;
        int selfReliancePanicPhase = 0;
        long selfReliancePanicStartTick = -1L;
        long selfReliancePanicEndTick = -1L;
        double selfReliancePanicFleeTargetX;
        double selfReliancePanicFleeTargetY;
        double selfReliancePanicFleeTargetZ;
        long selfReliancePanicCircleStartTick = -1L;
        double selfReliancePanicCircleCenterX;
        double selfReliancePanicCircleCenterZ;
        long selfReliancePanicPendingTick = -1L;
        java.util.UUID selfReliancePanicAttackerId;
        long goheiDanceEndTick = -1L;
        long goheiDanceCooldownEnd = -1L;
        int goheiDanceMessageIndex;
        double savedSpeedForGoheiDance;
        boolean jijijiTrapped;
        long jijijiLastMessageTick = -1L;
    }
}
