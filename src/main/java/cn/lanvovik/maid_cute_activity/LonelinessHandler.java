package cn.lanvovik.maid_cute_activity;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registered by the mod id "maid_cute_activity", which must match the mod's declared id. All state
 * here is static, so it lasts as long as the class stays loaded.
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    /**
     * Range in blocks. Use the squared form below when comparing against squared distances.
     */
    private static final double CHAT_RANGE = 20.0;
    /**
     * Squared so checks can skip a square root: 20.0 * 20.0 = 400.0.
     */
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;
    private static final int HI_ANIM_ID = 100;
    /**
     * Durations are in game ticks at 20 per second, so 30 ticks is 1.5 s.
     */
    private static final int HI_ANIM_DURATION_TICKS = 30;
    private static final int GUDU_ANIM_ID = 101;
    private static final int BAOTOU_ANIM_ID = 103;
    private static final int YAOWB_ANIM_ID = 104;
    private static final int PET_HEAD_ANIM_ID = 105;
    /**
     * 52 ticks is 2.6 s.
     */
    private static final int PET_HEAD_DURATION_TICKS = 52;
    private static final int HUG_ANIM_ID = 106;
    /**
     * 50 ticks is 2.5 s.
     */
    private static final int HUG_DURATION_TICKS = 50;
    /**
     * This is the only animation id that is public, so other classes can refer to it.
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
     * 100 ticks is a request check every 5 s.
     */
    private static final int REQUEST_CHECK_INTERVAL_TICKS = 100;
    /**
     * 140 ticks is 7 s.
     */
    private static final int CLEANWB_ANIM_DURATION_TICKS = 140;
    /**
     * Already squared: 4.0 means within 2 blocks of the target.
     */
    private static final double ESCAPE_EVENT_REACHED_TARGET_DIST_SQ = 4.0;
    /**
     * 100 ticks is 5 s.
     */
    private static final long ESCAPE_EVENT_FLEE_TIMEOUT_TICKS = 100L;
    /**
     * Request codes, with 0 meaning no active request. The values must stay distinct.
     */
    private static final int REQUEST_NONE = 0;
    private static final int REQUEST_PET_HEAD = 1;
    private static final int REQUEST_HUG = 2;
    private static final int REQUEST_TAIL_BRUSH = 3;
    private static final int REQUEST_SHOW_OFF = 4;
    private static final int REQUEST_SLEEP = 5;
    private static final int REQUEST_HUNGER = 6;
    /**
     * 250 ticks is 12.5 s.
     */
    private static final int ETAIL_DURATION_TICKS = 250;
    /**
     * Plain radius in blocks, not squared, unlike the nearby *_SQ constants.
     */
    private static final double WILD_MAID_SCAN_RANGE = 10.0;
    /**
     * A 3-block reach, stored squared as 9.0.
     */
    private static final double WILD_MAID_ATTACK_RANGE_SQ = 3.0 * 3.0;
    /**
     * 20 ticks is one attack per second.
     */
    private static final long WILD_MAID_ATTACK_INTERVAL_TICKS = 20L;
    private static final double FIGHT_ARENA_RANGE = 64.0;
    /**
     * 64 * 64 = 4096.0, to compare with squared distances.
     */
    private static final double FIGHT_ARENA_RANGE_SQ = FIGHT_ARENA_RANGE * FIGHT_ARENA_RANGE;
    private static final double FIGHT_ARENA_ATTACK_RANGE_SQ = 3.0 * 3.0;
    private static final long FIGHT_ARENA_ATTACK_INTERVAL_TICKS = 20L;

    private static final Random RANDOM = new Random();
    /**
     * Player UUIDs, so each player is stored at most once. Being static, entries outlive any
     * single world unless they are removed.
     */
    private static final Set<UUID> FIGHT_MODE_PLAYERS = new HashSet<>();

    /**
     * List.of gives an immutable list that rejects null elements, so the text cannot change at
     * runtime.
     */
    private static final List<Component> LONELY_MESSAGES = List.of(
            Component.literal("主人...(\u3063\ufe4fc)，酒狐好想你(\u2565\u2038\u2565)"),
            Component.literal("主人怎么不见了"),
            Component.literal("主人，你在哪(｡╯︵╰｡)..."),
            Component.literal("主人别丢下酒狐好不好( ; ω ; )...")
    );

    private static final List<Component> WELCOME_MESSAGES = List.of(
            Component.literal("主人欢迎回来(＾▽＾)"),
            Component.literal("主人你终于回来啦(* ^ ω ^)~"),
            Component.literal("酒狐终于见到主人啦，主人daisuki~＼(≧▽≦)／")
    );

    private static final List<Component> BAOTOU_MESSAGES = List.of(
            Component.literal("对不起，主人...请不要惩罚我(((;\u2299\ufe4f;)))"),
            Component.literal("主人...我会好好努力的...请不要打我( ; ω ; )...")
    );

    private static final List<Component> FEAR_EVENT_MESSAGES = List.of(
            Component.literal("对不起...主人请不要伤害我..."),
            Component.literal("对不起对不起...酒狐知道错了(´;︵;`)....")
    );

    /**
     * Plain arrays are mutable, unlike the List.of lists above. "final" fixes only the reference,
     * so the elements must not be written to.
     */
    private static final String[] BEG_FOR_MERCY_TEXTS = {
            "饶了我吧~",
            "求求你不要伤害我(´;︵;`)",
            "对不起~对不起~请饶了我吧~"
    };

    /**
     * A single fixed line with no random choice, unlike the lists around it.
     */
    private static final Component ESCAPE_EVENT_MESSAGE = Component.literal("对不起~对不起~请饶了我吧~主人大人...");

    private static final List<Component> PET_HEAD_REQUEST_MESSAGES = List.of(
            Component.literal("主人，请摸摸酒狐的头吧～"),
            Component.literal("想要主人的摸摸～"),
            Component.literal("主人，酒狐需要补充狗修金撒嘛能量啦～")
    );

    private static final List<Component> PET_HEAD_THANK_YOU_MESSAGES = List.of(
            Component.literal("谢谢狗修金撒嘛"),
            Component.literal("狗修金能量补充完毕～"),
            Component.literal("最喜欢主人大人啦～")
    );

    /**
     * The third entry repeats a pet-head request line word for word.
     */
    private static final List<Component> HUG_REQUEST_MESSAGES = List.of(
            Component.literal("主人，请抱抱酒狐的吧～"),
            Component.literal("想要主人的抱抱～"),
            Component.literal("主人，酒狐需要补充狗修金撒嘛能量啦～")
    );

    /**
     * The same lines as PET_HEAD_THANK_YOU_MESSAGES. Changing one list leaves the other as it is.
     */
    private static final List<Component> HUG_THANK_YOU_MESSAGES = List.of(
            Component.literal("谢谢狗修金撒嘛"),
            Component.literal("狗修金能量补充完毕～"),
            Component.literal("最喜欢主人大人啦～")
    );

    private static final List<Component> TAIL_BRUSH_REQUEST_MESSAGES = List.of(
            Component.literal("主人，请给酒狐梳尾巴吧～"),
            Component.literal("想要被主人摸尾巴啦～"),
            Component.literal("主人，不介意的话可以摸一下酒狐的尾巴哦～")
    );

    private static final List<Component> TAIL_BRUSH_THANK_YOU_MESSAGES = List.of(
            Component.literal("谢谢狗修金撒嘛"),
            Component.literal("酒狐的尾巴好舒服～"),
            Component.literal("最喜欢主人大人摸尾巴啦～")
    );

    private static final List<Component> SHOW_OFF_MESSAGES = List.of(
            Component.literal("主人喜欢这个吗"),
            Component.literal("主人，酒狐给你摇尾巴啦～")
    );

    private static final List<Component> SLEEP_REQUEST_MESSAGES = List.of(
            Component.literal("主人，我可以睡觉吗\u053e\u2038\u053e"),
            Component.literal("主人，我好困，眼睛...要...睁不开了...")
    );

    private static final List<Component> HUNGER_MESSAGES = List.of(
            Component.literal("主人，我好饿..."),
            Component.literal("主人，可以给点好吃的吗？"),
            Component.literal("主人大人，酒狐肚子开始叫了～")
    );

    private static final String[] STARVING_SPEECH_TEXTS = {
            "主人...我、我好饿...早上到现在都蛋糕...肚一直在咕咕叫..您能不能给我一点吃的呀..啊、不给也没关系...我还能忍...(低头摸着肚子，小声嘀咕)",
            "主人不想给也没关系(；ω；`)，只要别丢下我...为了主人酒狐什么都会做的(×⌓×)"
    };

    private static final String[] SUDDEN_DEATH_SPEECH_TEXTS = {
            "主人...我太累了，眼睛睁不开了。就让我歇会儿，求你了(\u2565\ufe4f\u2565)...",
            "主人...酒狐...要...坚持不住了(\u00d7\ufe4f\u00d7)....",
            "好痛啊，主人大人...求求你.....(´;︵;`)"
    };

    private static final String[] SLEEP_LOW_TALK_TEXTS = {
            "好想睡觉\u053e\u2038\u053e",
            "好困啊zzz，主人大人...",
            "眼睛要睁不开了～Zzz"
    };

    private static final String[] SLEEP_HIGH_TALK_TEXTS = {
            "今天也是元气满满的一天",
            "今天也会好好努力的～\ufbed( \u1421 \u02c3 \u17d7 \u02c2 \u1421 )\ufbed"
    };

    private static final String[] FOOD_LOW_TALK_TEXTS = {
            "好想吃好吃的～\u053e\u2038\u053e",
            "肚子好饿\u053e\u2038\u053e～",
            "好想吃蛋糕～"
    };

    private static final String[] FOOD_HIGH_TALK_TEXTS = {
            "吃饱饱＼（＾▽＾）／～",
            "幸福的味道～",
            "肚子饱饱的～"
    };

    private static final String[] HEART_LOW_TALK_TEXTS = {
            "好难过 ( \u00b4\u2022\u0329\u02c7\u2022\u0329` )",
            "不想说话..."
    };

    private static final String[] ALL_HIGH_BUFF_MESSAGES = {
            "主人的力量！",
            "有主人在身边，酒狐就是无敌哒！"
    };

    private static final String[] THUNDER_FEAR_MESSAGES = {
            "主人，酒狐好害怕...",
            "主人，打雷好可怕(｡>\ufe4f<｡)~"
    };

    /**
     * Single strings, not Components, unlike the List constants.
     */
    private static final String THUNDER_THANK_YOU_TEXT = "谢谢主人大人，酒狐不怕了~";

    private static final String THUNDER_NO_BED_TEXT = "主人...我可以睡在你旁边吗(｡>\ufe4f<｡)~";

    private static final String TOGETHER_SLEEP_MESSAGE = "最喜欢主人大人了(っ> ᵕ <)っ";

    private static final String[] DARKNESS_HEART_MESSAGES = {
            "主人，四周怎么黑呜呜的~酒狐害怕o(>\ufe4f<)o",
            "主人...酒狐怕黑...",
            "主人你在哪...这里好黑...好可怕(;へ:)..."
    };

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

    private static final String[] OVER_EATING_SPEECH_TEXTS = {
            "肚子怎么涨涨的，我好害怕",
            "对不起，我再也不敢偷吃了，主人救救我",
            "肚子好涨...好痛啊"
    };

    private static final String[] CHOKE_MESSAGES = {
            "对不起，主人，好痛啊",
            "对不起，主人大人，求求你原谅我",
            "主人大人放过我吧，要窒息了",
            "求求你主人大人"
    };

    private static final String[] WITNESS_KILL_MESSAGES = {
            "主人，这个女仆的铃铛碎的声音听得我好疼...",
            "主人...这个女仆是做错了什么吗，为什么要这样对她...",
            "主人，会对我好好的是吗...酒狐害怕..."
    };

    private static final String[] GOHEI_DANCE_MESSAGES = {
            "给主人跳舞啦~",
            "主人，快看我快看我~"
    };

    private static final String[] JIJIJI_MESSAGES = {
            "主人，快来救救我啦~",
            "主人，人家被困住了啦~",
            "主人可以来救救我么(\u2565\ufe4f\u2565)"
    };

    private static final String[] ASK_FOOD_MESSAGES = {
            "主人，你有吃的吗",
            "主人，你有蛋糕吗"
    };

    private static final String ASK_FOOD_END_MESSAGE = "原来主人也没吃的呀...";

    private static final String[] SNACK_CABINET_FOUND_MESSAGES = {
            "嘿嘿，找到零食啦～",
            "发现零食！"
    };

    private static final String[] SNACK_CABINET_EMPTY_MESSAGES = {
            "主人，这个柜子没有吃的\u053e\u2038\u053e",
            "放点吃的嘛～主人～"
    };

    private static final String[] GO_TO_BED_MESSAGES = {
            "休息一下",
            "好累，休息一下"
    };

}
