/*
 * Builds the mod's single NeoForge config spec and the handles the rest of the code reads it
 * through. The static block makes one builder, runs the private constructor on it, and only then
 * calls build(), so the spec holds every entry the constructor defined. The constructor works
 * section by section. push opens a named table, each define or defineInRange adds one entry with a
 * default and, for numbers, an allowed span, and pop closes the table. The fields keep the
 * returned handles, and get() on one gives the loaded value.
 */
package cn.lanvovik.maid_cute_activity.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's COMMON config, registered by MaidCuteActivity. Every setting is read as
 * {@code ModConfig.CONFIG.x.get()}. Entries are grouped by the feature they serve; seconds and
 * ticks are converted by the code that reads them.
 */
public final class ModConfig {
    /**
     * Created in the static initializer before CONFIG_SPEC, because building the spec needs the
     * entries the constructor adds. The constructor is private, so this is the only instance and
     * the only set of handles.
     */
    public static final ModConfig CONFIG;
    /**
     * The spec the mod registers. The handles held by CONFIG take their values from whatever
     * config file is loaded against this spec.
     */
    public static final ModConfigSpec CONFIG_SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        CONFIG = new ModConfig(builder);
        // build() runs once, after the constructor has defined every entry. Anything defined on
        // the builder after this line would not be part of the spec.
        CONFIG_SPEC = builder.build();
    }

    // Chat, bubbles and other mods
    public final ModConfigSpec.IntValue maidBubbleLimit;
    /**
     * Fields are declared group by group in the same order as the constructor's sections. Being
     * final, each must be assigned exactly once in the constructor, so a new field without its
     * define does not compile.
     */
    public final ModConfigSpec.BooleanValue maidChatBroadcastEnabled;
    public final ModConfigSpec.BooleanValue loveLoatheCompatEnabled;
    public final ModConfigSpec.BooleanValue winefoxMoreAnimationCompatEnabled;

    // Default key codes (GLFW) of the key mappings
    public final ModConfigSpec.IntValue chokeEventKeyCode;
    public final ModConfigSpec.IntValue hugKeyCode;
    public final ModConfigSpec.IntValue petHeadKeyCode;
    public final ModConfigSpec.IntValue tailBrushKeyCode;
    public final ModConfigSpec.IntValue maidStatsKeyCode;
    public final ModConfigSpec.IntValue nightRaidKeyCode;

    // Heart, sleep and food stats (0-100)
    public final ModConfigSpec.BooleanValue maidStatsEnabled;
    /**
     * The six thresholds are separate ints, each bounded to 0–100 like the stats. Nothing ties a
     * low threshold to stay under its high one, so every pair can be set so that they overlap.
     */
    public final ModConfigSpec.IntValue heartHighThreshold;
    public final ModConfigSpec.IntValue heartLowThreshold;
    public final ModConfigSpec.IntValue sleepHighThreshold;
    public final ModConfigSpec.IntValue sleepLowThreshold;
    public final ModConfigSpec.IntValue foodHighThreshold;
    public final ModConfigSpec.IntValue foodLowThreshold;

    // Heart changes (delta, and cooldown in seconds)
    public final ModConfigSpec.DoubleValue heartOwnerNearbyRange;
    /**
     * Most heart entries come in pairs: a signed delta in −100..100 and a cooldown in seconds. A
     * few stand alone, such as the player attack delta and the three eating deltas, which have no
     * cooldown field. The range entries are doubles.
     */
    public final ModConfigSpec.IntValue heartOwnerNearbyDelta;
    public final ModConfigSpec.IntValue heartOwnerNearbyCooldownSeconds;
    public final ModConfigSpec.IntValue heartFollowModeDelta;
    public final ModConfigSpec.IntValue heartFollowModeCooldownSeconds;
    public final ModConfigSpec.IntValue heartLonelinessEnterDelta;
    public final ModConfigSpec.IntValue heartLonelinessEnterCooldownSeconds;
    public final ModConfigSpec.DoubleValue heartLonelinessNoOtherMaidRange;
    public final ModConfigSpec.IntValue heartLonelinessNoOtherMaidDelta;
    public final ModConfigSpec.IntValue heartLonelinessNoOtherMaidCooldownSeconds;
    public final ModConfigSpec.IntValue heartLonelinessExitDelta;
    public final ModConfigSpec.IntValue heartLonelinessExitCooldownSeconds;
    public final ModConfigSpec.IntValue heartPetHeadDelta;
    public final ModConfigSpec.IntValue heartPetHeadCooldownSeconds;
    public final ModConfigSpec.IntValue heartTailBrushDelta;
    public final ModConfigSpec.IntValue heartTailBrushCooldownSeconds;
    public final ModConfigSpec.IntValue heartHugDelta;
    public final ModConfigSpec.IntValue heartHugCooldownSeconds;
    public final ModConfigSpec.IntValue heartEntertainmentBlockDelta;
    public final ModConfigSpec.IntValue heartEntertainmentBlockCooldownSeconds;
    public final ModConfigSpec.IntValue heartWorkModeDelta;
    public final ModConfigSpec.IntValue heartWorkModeCooldownSeconds;
    public final ModConfigSpec.IntValue heartPlayerAttackDelta;
    public final ModConfigSpec.IntValue heartSleepLowDelta;
    public final ModConfigSpec.IntValue heartSleepLowCooldownSeconds;
    public final ModConfigSpec.IntValue heartSleepHighDelta;
    public final ModConfigSpec.IntValue heartSleepHighCooldownSeconds;
    public final ModConfigSpec.IntValue heartFoodLowDelta;
    public final ModConfigSpec.IntValue heartFoodLowCooldownSeconds;
    public final ModConfigSpec.IntValue heartFoodHighDelta;
    public final ModConfigSpec.IntValue heartFoodHighCooldownSeconds;
    /**
     * A double rather than an int, unlike the integer health percents used by other features, so
     * fractional values such as 12.5 are accepted.
     */
    public final ModConfigSpec.DoubleValue heartLowHealthPercent;
    public final ModConfigSpec.IntValue heartLowHealthDelta;
    public final ModConfigSpec.IntValue heartLowHealthCooldownSeconds;
    public final ModConfigSpec.IntValue heartDebuffFoodDelta;
    public final ModConfigSpec.IntValue heartTemptationFoodDelta;
    public final ModConfigSpec.IntValue heartNormalFoodDelta;
    public final ModConfigSpec.DoubleValue heartOtherTamedMaidRange;
    public final ModConfigSpec.IntValue heartOtherTamedMaidDelta;
    public final ModConfigSpec.IntValue heartOtherTamedMaidCooldownSeconds;

    // Sleep changes (delta, and cooldown in seconds)
    public final ModConfigSpec.IntValue sleepSleepingDelta;
    public final ModConfigSpec.IntValue sleepSleepingCooldownSeconds;
    public final ModConfigSpec.IntValue sleepWorkModeDelta;
    public final ModConfigSpec.IntValue sleepWorkModeCooldownSeconds;
    public final ModConfigSpec.IntValue sleepIdleModeDelta;
    public final ModConfigSpec.IntValue sleepIdleModeCooldownSeconds;

    // Food changes (delta, and cooldown in seconds)
    public final ModConfigSpec.IntValue foodTemptationFoodDelta;
    public final ModConfigSpec.IntValue foodNormalFoodDelta;
    public final ModConfigSpec.IntValue foodDebuffFoodDelta;
    public final ModConfigSpec.IntValue foodDecayDelta;
    /**
     * The only food timer. The three eating deltas above it have no cooldown of their own in this
     * config.
     */
    public final ModConfigSpec.IntValue foodDecayCooldownSeconds;

    // Loneliness while the owner is away
    public final ModConfigSpec.DoubleValue detectRange;
    /**
     * Both loneliness ranges are doubles bounded from 1 to 128, where most ranges in this class
     * start at 0 and stop at 64.
     */
    public final ModConfigSpec.DoubleValue exitRange;
    public final ModConfigSpec.IntValue noPlayerTimeoutSeconds;
    public final ModConfigSpec.IntValue speakIntervalSeconds;
    public final ModConfigSpec.IntValue slownessLevel;
    public final ModConfigSpec.IntValue weaknessLevel;
    public final ModConfigSpec.BooleanValue effectIsInfinite;
    public final ModConfigSpec.IntValue effectDurationSeconds;
    public final ModConfigSpec.IntValue beggingDurationSeconds;
    public final ModConfigSpec.IntValue guduAnimationDurationSeconds;

    // Greeting, head cover, tail sway and mercy lines
    public final ModConfigSpec.BooleanValue hiGreetingEnabled;
    public final ModConfigSpec.DoubleValue hiGreetRange;
    public final ModConfigSpec.BooleanValue baotouEnabled;
    public final ModConfigSpec.DoubleValue baotouRange;
    public final ModConfigSpec.IntValue baotouWatchTimeSeconds;
    public final ModConfigSpec.IntValue baotouAnimationDurationSeconds;
    public final ModConfigSpec.IntValue baotouCooldownSeconds;
    public final ModConfigSpec.BooleanValue hitBaotouEnabled;
    public final ModConfigSpec.IntValue hitBaotouAnimationDurationSeconds;
    public final ModConfigSpec.BooleanValue yaowbEnabled;
    public final ModConfigSpec.IntValue yaowbAnimationDurationSeconds;
    public final ModConfigSpec.BooleanValue begForMercyEnabled;
    public final ModConfigSpec.IntValue begForMercyHealthThreshold;
    public final ModConfigSpec.IntValue begForMercyIntervalSeconds;

    // Pet head, hug, tail brush and choke
    public final ModConfigSpec.BooleanValue petHeadEnabled;
    public final ModConfigSpec.BooleanValue hugEnabled;
    public final ModConfigSpec.BooleanValue tailBrushEnabled;
    /**
     * Bounded to 0–1, so as a speed multiplier it can only keep or lower her speed, never raise
     * it.
     */
    public final ModConfigSpec.DoubleValue tailBrushSandSpeedMultiplier;
    public final ModConfigSpec.BooleanValue chokeEventEnabled;
    public final ModConfigSpec.IntValue chokeEventDamageAmount;
    public final ModConfigSpec.IntValue chokeEventDamageIntervalSeconds;
    public final ModConfigSpec.IntValue chokeEventSpeechCooldownSeconds;

    // Requests from a happy maid
    public final ModConfigSpec.BooleanValue maidRequestIdleOnly;
    /**
     * One interval shared by the pet head, hug and tail brush requests, on top of each request's
     * own cooldown field below.
     */
    public final ModConfigSpec.IntValue maidRequestTriggerIntervalSeconds;
    public final ModConfigSpec.DoubleValue maidRequestPetHeadProbability;
    public final ModConfigSpec.DoubleValue maidRequestPetHeadRange;
    public final ModConfigSpec.IntValue maidRequestPetHeadCooldownSeconds;
    public final ModConfigSpec.DoubleValue maidRequestHugProbability;
    public final ModConfigSpec.DoubleValue maidRequestHugRange;
    public final ModConfigSpec.IntValue maidRequestHugCooldownSeconds;
    public final ModConfigSpec.DoubleValue maidRequestTailBrushProbability;
    public final ModConfigSpec.DoubleValue maidRequestTailBrushRange;
    public final ModConfigSpec.IntValue maidRequestTailBrushCooldownSeconds;
    public final ModConfigSpec.DoubleValue maidShowOffProbability;
    public final ModConfigSpec.DoubleValue maidShowOffRange;
    public final ModConfigSpec.IntValue maidShowOffCooldownSeconds;
    public final ModConfigSpec.IntValue maidShowOffDurationSeconds;

    // Sleepy maid
    public final ModConfigSpec.BooleanValue kunEventEnabled;
    public final ModConfigSpec.IntValue kunEventThreshold;
    public final ModConfigSpec.IntValue kunEventCooldownSeconds;
    public final ModConfigSpec.DoubleValue sleepRequestProbability;
    public final ModConfigSpec.DoubleValue sleepRequestRange;
    public final ModConfigSpec.IntValue sleepRequestCooldownSeconds;
    public final ModConfigSpec.IntValue sleepRequestGameLostDurationSeconds;

    // Hungry maid
    public final ModConfigSpec.DoubleValue hungerEventProbability;
    public final ModConfigSpec.DoubleValue hungerEventRange;
    public final ModConfigSpec.IntValue hungerEventCooldownSeconds;
    public final ModConfigSpec.IntValue hungerEventGameLostDurationSeconds;
    public final ModConfigSpec.DoubleValue tailBiteEventProbability;
    public final ModConfigSpec.IntValue tailBiteEventEatTailDurationSeconds;

    // Lines about her stats
    public final ModConfigSpec.BooleanValue sleepLowTalkEnabled;
    public final ModConfigSpec.IntValue sleepLowTalkCooldownSeconds;
    public final ModConfigSpec.BooleanValue sleepHighTalkEnabled;
    public final ModConfigSpec.IntValue sleepHighTalkCooldownSeconds;
    public final ModConfigSpec.BooleanValue foodLowTalkEnabled;
    public final ModConfigSpec.IntValue foodLowTalkCooldownSeconds;
    public final ModConfigSpec.BooleanValue foodHighTalkEnabled;
    public final ModConfigSpec.IntValue foodHighTalkCooldownSeconds;
    public final ModConfigSpec.BooleanValue heartLowTalkEnabled;
    public final ModConfigSpec.IntValue heartLowTalkCooldownSeconds;

    // Effects from her stats
    public final ModConfigSpec.BooleanValue heartHighBuffEnabled;
    public final ModConfigSpec.IntValue heartHighBuffThreshold;
    public final ModConfigSpec.BooleanValue heartLowBuffEnabled;
    public final ModConfigSpec.IntValue heartLowBuffThreshold;
    public final ModConfigSpec.BooleanValue sleepHighBuffEnabled;
    public final ModConfigSpec.IntValue sleepHighBuffThreshold;
    public final ModConfigSpec.BooleanValue sleepLowBuffEnabled;
    public final ModConfigSpec.IntValue sleepLowBuffThreshold;
    public final ModConfigSpec.BooleanValue foodHighBuffEnabled;
    public final ModConfigSpec.IntValue foodHighBuffThreshold;
    public final ModConfigSpec.BooleanValue foodLowBuffEnabled;
    public final ModConfigSpec.IntValue foodLowBuffThreshold;
    public final ModConfigSpec.BooleanValue allHighBuffEnabled;
    public final ModConfigSpec.IntValue allHighBuffThreshold;

    // Starving, exhaustion, sadness, fear and overeating
    public final ModConfigSpec.BooleanValue starvingEventEnabled;
    public final ModConfigSpec.IntValue starvingDamageAmount;
    public final ModConfigSpec.IntValue starvingDamageIntervalSeconds;
    public final ModConfigSpec.IntValue starvingSpeechCooldownSeconds;
    public final ModConfigSpec.BooleanValue suddenDeathEventEnabled;
    public final ModConfigSpec.IntValue suddenDeathDamageAmount;
    public final ModConfigSpec.IntValue suddenDeathDamageIntervalSeconds;
    public final ModConfigSpec.IntValue suddenDeathSpeechCooldownSeconds;
    public final ModConfigSpec.DoubleValue sadEventProbability;
    public final ModConfigSpec.IntValue sadEventGameLostDurationSeconds;
    public final ModConfigSpec.IntValue sadEventCooldownSeconds;
    public final ModConfigSpec.BooleanValue fearEventEnabled;
    public final ModConfigSpec.IntValue fearEventHeartThreshold;
    public final ModConfigSpec.DoubleValue fearEventPlayerRange;
    public final ModConfigSpec.IntValue fearEventBaotouDurationSeconds;
    public final ModConfigSpec.IntValue fearEventHealthThreshold;
    public final ModConfigSpec.BooleanValue overeatingDeathEnabled;
    public final ModConfigSpec.IntValue overeatingDeathFoodThreshold;
    public final ModConfigSpec.IntValue overeatingDeathDamageAmount;
    public final ModConfigSpec.IntValue overeatingDeathDamageIntervalSeconds;

    // Running from players at very low heart
    public final ModConfigSpec.BooleanValue escapeEventEnabled;
    public final ModConfigSpec.IntValue escapeEventHeartThreshold;
    public final ModConfigSpec.DoubleValue escapeEventPlayerRange;
    public final ModConfigSpec.DoubleValue escapeEventFleeDistance;
    public final ModConfigSpec.IntValue escapeEventBaotouDurationSeconds;
    public final ModConfigSpec.IntValue escapeEventHealthThreshold;

    // Comfort during thunder and sleeping together
    public final ModConfigSpec.DoubleValue thunderComfortProbability;
    public final ModConfigSpec.IntValue thunderComfortHeartThreshold;
    public final ModConfigSpec.DoubleValue thunderComfortPlayerRange;
    /**
     * Counted in ticks, not seconds. The thunder, companion, sleep-with-you, weather and silence
     * stick timers named "Ticks" share the cap 1728000, which is 86400 seconds at 20 ticks a
     * second.
     */
    public final ModConfigSpec.IntValue thunderComfortCooldownTicks;
    public final ModConfigSpec.BooleanValue togetherSleepEnabled;

    // Darkness
    public final ModConfigSpec.IntValue darknessHeartCooldownSeconds;

    // Maid death
    public final ModConfigSpec.BooleanValue maidDeathDropsEnabled;
    public final ModConfigSpec.ConfigValue<List<? extends String>> maidDeathDropsItems;
    public final ModConfigSpec.DoubleValue witnessKillRange;

    // Cleaning her tail
    public final ModConfigSpec.DoubleValue cleanwbProbability;
    public final ModConfigSpec.IntValue cleanwbCooldownSeconds;

    // Gohei dance for the owner
    public final ModConfigSpec.DoubleValue goheiDanceProbability;
    public final ModConfigSpec.IntValue goheiDanceHeartThreshold;
    public final ModConfigSpec.DoubleValue goheiDanceOwnerRange;
    public final ModConfigSpec.IntValue goheiDanceDurationSeconds;
    public final ModConfigSpec.IntValue goheiDanceCooldownSeconds;

    // Trapped maid
    public final ModConfigSpec.BooleanValue jijijiEventEnabled;

    // Wild maids and fights
    public final ModConfigSpec.BooleanValue wildMaidFunEnabled;
    public final ModConfigSpec.BooleanValue wildMaidRetaliationEnabled;
    public final ModConfigSpec.BooleanValue wildMaidMonsterTargetingEnabled;
    public final ModConfigSpec.DoubleValue wildMaidMaxChaseRange;
    public final ModConfigSpec.BooleanValue fightCommandEnabled;

    // Asking the owner for food
    public final ModConfigSpec.DoubleValue askFoodProbability;
    public final ModConfigSpec.DoubleValue askFoodRange;
    public final ModConfigSpec.IntValue askFoodBegDurationSeconds;
    public final ModConfigSpec.IntValue askFoodCooldownSeconds;
    public final ModConfigSpec.IntValue askFoodMinFoodLevel;
    public final ModConfigSpec.IntValue askFoodMaxFoodLevel;
    public final ModConfigSpec.IntValue askFoodHeartThreshold;

    // Taking a snack from a cabinet
    public final ModConfigSpec.DoubleValue snackCabinetProbability;
    public final ModConfigSpec.DoubleValue snackCabinetRange;
    public final ModConfigSpec.IntValue snackCabinetCooldownSeconds;
    public final ModConfigSpec.DoubleValue snackCabinetMoodMin;
    public final ModConfigSpec.IntValue snackCabinetFoodMax;

    // Going to bed for a rest
    public final ModConfigSpec.DoubleValue goToBedProbability;
    public final ModConfigSpec.DoubleValue goToBedSearchRange;
    public final ModConfigSpec.IntValue goToBedCooldownSeconds;
    public final ModConfigSpec.IntValue goToBedSearchTimeoutSeconds;
    public final ModConfigSpec.DoubleValue goToBedMoodMin;
    public final ModConfigSpec.IntValue goToBedSleepMin;
    public final ModConfigSpec.IntValue goToBedSleepMax;
    public final ModConfigSpec.DoubleValue goToBedFleeDistance;
    public final ModConfigSpec.IntValue goToBedFleeDurationSeconds;

    // Eating her own food
    public final ModConfigSpec.BooleanValue selfEatEnabled;
    public final ModConfigSpec.IntValue selfEatTriggerFoodLevel;
    public final ModConfigSpec.IntValue selfEatIntervalSeconds;

    // Fetching food from a container
    public final ModConfigSpec.BooleanValue selfRelianceEnabled;
    public final ModConfigSpec.IntValue selfRelianceFoodThreshold;
    public final ModConfigSpec.DoubleValue selfRelianceSearchRange;
    public final ModConfigSpec.DoubleValue selfRelianceSpeedMultiplier;
    public final ModConfigSpec.IntValue selfRelianceCooldownSeconds;
    public final ModConfigSpec.DoubleValue selfReliancePanicFleeDistance;
    public final ModConfigSpec.IntValue selfReliancePanicDurationSeconds;
    public final ModConfigSpec.IntValue selfReliancePanicAnimDurationSeconds;

    // Scare when hit by a player
    public final ModConfigSpec.BooleanValue scareEnabled;
    public final ModConfigSpec.IntValue scareDurationSeconds;
    public final ModConfigSpec.IntValue scareMinHealthPercent;

    // Dancing
    public final ModConfigSpec.BooleanValue moreDanceEnabled;
    /**
     * Raw id strings. The spec checks only that the value is a string, so turning it into an item
     * or block is left to the code that reads it.
     */
    public final ModConfigSpec.ConfigValue<String> moreDanceItem;

    // Pulling her tail
    public final ModConfigSpec.BooleanValue pullwbEnabled;
    public final ModConfigSpec.BooleanValue tailPullInteractionEnabled;
    public final ModConfigSpec.IntValue tailPullInteractionHeartThreshold;
    public final ModConfigSpec.IntValue tailPullInteractionHealthThreshold;

    // Pulling her ear
    public final ModConfigSpec.BooleanValue pullearEnabled;
    public final ModConfigSpec.IntValue pullearSoundIntervalSeconds;
    public final ModConfigSpec.IntValue pullearSoundIndex;
    public final ModConfigSpec.IntValue pullearDamageDelaySeconds;
    public final ModConfigSpec.IntValue pullearDamageIntervalSeconds;
    public final ModConfigSpec.IntValue pullearDamageAmount;

    // Tail circle near a cake
    public final ModConfigSpec.BooleanValue tailCircleEnabled;
    public final ModConfigSpec.ConfigValue<String> tailCircleCakeBlock;

    // Love cake
    public final ModConfigSpec.BooleanValue loveCakeEnabled;
    public final ModConfigSpec.ConfigValue<String> loveCakeCakeBlock;
    public final ModConfigSpec.IntValue loveCakeSoundIntervalSeconds;

    // Guarding a cake
    public final ModConfigSpec.BooleanValue foodGuardEnabled;
    public final ModConfigSpec.DoubleValue foodGuardDetectRange;
    public final ModConfigSpec.IntValue foodGuardSpeakIntervalSeconds;
    public final ModConfigSpec.IntValue foodGuardChaseTimeoutSeconds;
    public final ModConfigSpec.IntValue foodGuardHeartThreshold;

    // Begging when the owner holds food
    public final ModConfigSpec.BooleanValue begFoodEnabled;
    public final ModConfigSpec.DoubleValue begFoodDetectRange;
    public final ModConfigSpec.DoubleValue begFoodFollowStopRange;
    public final ModConfigSpec.IntValue begFoodSpeakIntervalSeconds;
    public final ModConfigSpec.IntValue begFoodCooldownSeconds;

    // Her bell
    public final ModConfigSpec.BooleanValue bellBegEnabled;
    public final ModConfigSpec.DoubleValue bellBegDetectRange;
    public final ModConfigSpec.DoubleValue bellBegFollowStopRange;
    public final ModConfigSpec.IntValue bellBegSpeakIntervalSeconds;
    public final ModConfigSpec.IntValue bellBegCooldownSeconds;
    public final ModConfigSpec.BooleanValue lostBellAnimEnabled;
    public final ModConfigSpec.IntValue lostBellAnimDurationSeconds;
    public final ModConfigSpec.IntValue lostBellAnimHeartThreshold;
    public final ModConfigSpec.BooleanValue pullbackBellEnabled;
    public final ModConfigSpec.IntValue pullbackBellAnimDurationSeconds;

    // Coming to sit with the owner
    public final ModConfigSpec.BooleanValue companionEnabled;
    public final ModConfigSpec.DoubleValue companionTriggerProbability;
    public final ModConfigSpec.IntValue companionHeartThreshold;
    public final ModConfigSpec.DoubleValue companionDetectRange;
    public final ModConfigSpec.DoubleValue companionArriveRange;
    public final ModConfigSpec.DoubleValue companionOwnerExitRange;
    public final ModConfigSpec.IntValue companionCooldownTicks;
    public final ModConfigSpec.IntValue companionSleepWithYouIntervalSeconds;
    public final ModConfigSpec.DoubleValue companionFleeDistance;
    public final ModConfigSpec.IntValue companionFleeCircleSeconds;

    // Sleeping next to the owner
    public final ModConfigSpec.BooleanValue sleepWithYouEnabled;
    public final ModConfigSpec.DoubleValue sleepWithYouTriggerProbability;
    public final ModConfigSpec.IntValue sleepWithYouHeartThreshold;
    public final ModConfigSpec.DoubleValue sleepWithYouDetectRange;
    public final ModConfigSpec.DoubleValue sleepWithYouArriveRange;
    public final ModConfigSpec.DoubleValue sleepWithYouOwnerExitRange;
    public final ModConfigSpec.IntValue sleepWithYouCooldownTicks;
    public final ModConfigSpec.IntValue sleepWithYouHeartIntervalSeconds;
    public final ModConfigSpec.IntValue sleepWithYouSleepBoundary;
    public final ModConfigSpec.DoubleValue sleepWithYouFleeDistance;
    public final ModConfigSpec.IntValue sleepWithYouFleeCircleSeconds;

    // Running from the owner at low heart
    public final ModConfigSpec.BooleanValue fleeEnabled;
    public final ModConfigSpec.IntValue fleeHeartThreshold;
    public final ModConfigSpec.DoubleValue fleeDetectRange;
    public final ModConfigSpec.DoubleValue fleeDistance;
    public final ModConfigSpec.DoubleValue fleeDistancePer10Heart;
    public final ModConfigSpec.IntValue fleeScareDurationSeconds;
    public final ModConfigSpec.IntValue fleeCooldownSeconds;

    // Running after repeated hits
    public final ModConfigSpec.BooleanValue escapeAttackEnabled;
    public final ModConfigSpec.IntValue escapeAttackHitWindowSeconds;
    public final ModConfigSpec.IntValue escapeAttackHitCount;
    public final ModConfigSpec.IntValue escapeAttackHeartThreshold;
    public final ModConfigSpec.DoubleValue escapeAttackFleeDistance;
    public final ModConfigSpec.IntValue escapeAttackCircleSeconds;
    public final ModConfigSpec.DoubleValue escapeAttackCircleRadius;
    public final ModConfigSpec.IntValue escapeAttackCooldownSeconds;

    // Pleading for a hung maid
    public final ModConfigSpec.BooleanValue mercyEnabled;
    public final ModConfigSpec.DoubleValue mercyDetectRange;
    public final ModConfigSpec.DoubleValue mercyArriveRange;
    public final ModConfigSpec.IntValue mercyDurationSeconds;
    public final ModConfigSpec.IntValue mercyHeartCost;
    public final ModConfigSpec.IntValue mercyCooldownSeconds;

    // Meat hook
    public final ModConfigSpec.BooleanValue hangMaidEnabled;
    public final ModConfigSpec.IntValue hangSpeakIntervalSeconds;
    public final ModConfigSpec.IntValue hangSoundIntervalSeconds;
    public final ModConfigSpec.IntValue hangPoisonDurationSeconds;
    public final ModConfigSpec.IntValue hangPoisonIntervalSeconds;
    public final ModConfigSpec.IntValue hangStruggleDurationSeconds;
    public final ModConfigSpec.DoubleValue hangMaidYOffset;
    public final ModConfigSpec.BooleanValue hangTypeEnabled;
    public final ModConfigSpec.IntValue hangTypeSpeakIntervalSeconds;
    public final ModConfigSpec.IntValue hangTypeSoundIntervalSeconds;
    public final ModConfigSpec.DoubleValue hangTypeYOffset;

    // Leash
    public final ModConfigSpec.BooleanValue leashEnabled;
    public final ModConfigSpec.IntValue leashSpeakIntervalSeconds;
    public final ModConfigSpec.IntValue leashHeartCostCooldownSeconds;
    public final ModConfigSpec.BooleanValue leashInteractionEnabled;
    public final ModConfigSpec.IntValue leashInteractionCooldownSeconds;
    public final ModConfigSpec.DoubleValue leashInteractionDetectRange;

    // Low health animations
    public final ModConfigSpec.BooleanValue lostEnabled;
    public final ModConfigSpec.IntValue lostHealthPercent;
    public final ModConfigSpec.IntValue lostHeartHighThreshold;
    public final ModConfigSpec.IntValue lostHeartLowThreshold;
    public final ModConfigSpec.BooleanValue raomingEnabled;
    public final ModConfigSpec.IntValue raomingHealthPercent;
    public final ModConfigSpec.IntValue raomingHeartHighThreshold;
    public final ModConfigSpec.IntValue raomingHeartLowThreshold;

    // Weather animations
    public final ModConfigSpec.BooleanValue shakeWaterFeatureEnabled;
    public final ModConfigSpec.DoubleValue shakeWaterChance;
    public final ModConfigSpec.IntValue shakeWaterCooldownTicks;
    public final ModConfigSpec.BooleanValue sohotFeatureEnabled;
    public final ModConfigSpec.DoubleValue sohotChance;
    public final ModConfigSpec.IntValue sohotCooldownTicks;

    // Palm slap and tail twist
    public final ModConfigSpec.BooleanValue slapFeatureEnabled;
    public final ModConfigSpec.BooleanValue slapLeftFeatureEnabled;
    public final ModConfigSpec.BooleanValue wbhurtFeatureEnabled;
    /**
     * The three wbhurt timing and damage settings are doubles, so seconds and damage can be
     * fractional. Both intervals have a floor of 0.1 rather than 0.
     */
    public final ModConfigSpec.DoubleValue wbhurtSoundIntervalSeconds;
    public final ModConfigSpec.DoubleValue wbhurtDamageIntervalSeconds;
    public final ModConfigSpec.DoubleValue wbhurtDamageAmount;
    public final ModConfigSpec.IntValue wbhurtSpeechCooldownSeconds;
    public final ModConfigSpec.IntValue wbhurtSoundIndex;

    // Comb grooming and brush requests
    public final ModConfigSpec.BooleanValue hairBrushEnabled;
    public final ModConfigSpec.DoubleValue hairBrushExitRange;
    public final ModConfigSpec.IntValue hairBrushHappyCount;
    public final ModConfigSpec.BooleanValue brushRequestEnabled;
    public final ModConfigSpec.DoubleValue brushRequestProbability;
    public final ModConfigSpec.DoubleValue brushRequestRange;
    public final ModConfigSpec.IntValue brushRequestCooldownSeconds;

    // Eating together
    public final ModConfigSpec.BooleanValue eatTogetherEnabled;
    public final ModConfigSpec.DoubleValue eatTogetherRange;
    public final ModConfigSpec.DoubleValue eatTogetherChairSitRange;
    public final ModConfigSpec.DoubleValue eatTogetherFleeRange;
    public final ModConfigSpec.DoubleValue eatTogetherInvitePanelWidthScale;
    public final ModConfigSpec.DoubleValue eatTogetherInvitePanelHeightScale;
    public final ModConfigSpec.DoubleValue eatTogetherInvitePreviewScale;
    public final ModConfigSpec.DoubleValue eatTogetherInviteEntitySize;
    public final ModConfigSpec.IntValue eatTogetherInviteTextOffsetX;
    public final ModConfigSpec.IntValue eatTogetherInviteTextOffsetY;
    public final ModConfigSpec.IntValue eatTogetherInviteButtonOffsetX;
    /**
     * Four screen offsets for the invite layout, each bounded to −500..500 with a default of 0.
     */
    public final ModConfigSpec.IntValue eatTogetherInviteButtonOffsetY;

    // Holding hands
    public final ModConfigSpec.BooleanValue holdHandEnabled;
    public final ModConfigSpec.IntValue holdHandHeartCooldownSeconds;

    // Silence stick
    public final ModConfigSpec.BooleanValue silencesStickEnabled;
    public final ModConfigSpec.IntValue silencesStickInterruptWindowTicks;
    public final ModConfigSpec.IntValue silencesStickSilenceSeconds;

    // Expressions and pose reactions
    public final ModConfigSpec.BooleanValue moreExpressionEnabled;
    public final ModConfigSpec.IntValue moreExpressionDurationSeconds;
    public final ModConfigSpec.IntValue moreExpressionCooldownSeconds;
    public final ModConfigSpec.BooleanValue afraidWeaponEnabled;
    public final ModConfigSpec.IntValue afraidWeaponWatchSeconds;
    public final ModConfigSpec.IntValue afraidWeaponDurationSeconds;
    public final ModConfigSpec.IntValue afraidWeaponCooldownSeconds;
    public final ModConfigSpec.BooleanValue laowuPoseEnabled;
    public final ModConfigSpec.IntValue laowuPoseDurationSeconds;
    public final ModConfigSpec.IntValue laowuPoseHeartMin;
    public final ModConfigSpec.IntValue laowuPoseHeartMax;
    public final ModConfigSpec.BooleanValue cutdownEventEnabled;
    public final ModConfigSpec.IntValue cutdownSoundIntervalSeconds;
    public final ModConfigSpec.BooleanValue interruptSleepEnabled;
    public final ModConfigSpec.IntValue interruptSleepRopeDurationSeconds;

    // Night raid gift
    public final ModConfigSpec.IntValue giftEventCooldownSeconds;

    // Wine-fox fur bed
    public final ModConfigSpec.BooleanValue winefoxfurBedSleepEnabled;
    public final ModConfigSpec.IntValue winefoxfurBedFavorDelta;
    /**
     * The only setting counted in minutes. Its cap of 1440 is one day, the same span as the
     * 86400-second cap of the other cooldowns.
     */
    public final ModConfigSpec.IntValue winefoxfurBedFavorCooldownMinutes;
    public final ModConfigSpec.BooleanValue winefoxfurBedMoodDamageEnabled;
    public final ModConfigSpec.IntValue winefoxfurBedMoodDamageThreshold;
    public final ModConfigSpec.IntValue winefoxfurBedMoodDamageAmount;
    public final ModConfigSpec.IntValue winefoxfurBedMoodDamageIntervalSeconds;

    /**
     * Private, and run once from the static block. Each define adds to the builder in call order,
     * so the section and key order written here is the order the spec holds them in.
     */
    private ModConfig(ModConfigSpec.Builder builder) {
        // Chat, bubbles and other mods
        builder.push("general");
        // Default 3, bounded to 0–16 by defineInRange, so the config cannot ask for more than 16
        // bubbles at once.
        maidBubbleLimit = builder.comment("Most chat bubbles shown over a maid at once (0 = none)")
                .defineInRange("maidBubbleLimit", 3, 0, 16);
        // A plain define with a boolean default. The default fixes the value's type, and no range
        // applies.
        maidChatBroadcastEnabled = builder.comment("Also send maid lines to nearby players' chat")
                .define("maidChatBroadcastEnabled", true);
        loveLoatheCompatEnabled = builder.comment("Share hunger with the LoveLoathe mod when it is installed")
                .define("loveLoatheCompatEnabled", true);
        winefoxMoreAnimationCompatEnabled = builder.comment("Coexist with the More Animation mod when it is installed")
                .define("winefoxMoreAnimationCompatEnabled", true);
        // Each push must be closed by pop before the next section opens. Otherwise the next push
        // nests inside this table, and every key after it moves under general.
        builder.pop();

        // Default key codes (GLFW) of the key mappings
        builder.push("keys");
        // Values are GLFW key codes. The span −1..348 runs from GLFW's unknown-key value to its
        // highest key code, so −1 leaves the mapping without a default key.
        chokeEventKeyCode = builder.comment("Choke key, GLFW key code (71 = G)")
                .defineInRange("chokeEventKeyCode", 71, -1, 348);
        hugKeyCode = builder.comment("Hug key, GLFW key code (72 = H)")
                .defineInRange("hugKeyCode", 72, -1, 348);
        petHeadKeyCode = builder.comment("Pet head key, GLFW key code (74 = J)")
                .defineInRange("petHeadKeyCode", 74, -1, 348);
        tailBrushKeyCode = builder.comment("Tail brush key, GLFW key code (75 = K)")
                .defineInRange("tailBrushKeyCode", 75, -1, 348);
        maidStatsKeyCode = builder.comment("Maid stats screen key, GLFW key code (77 = M)")
                .defineInRange("maidStatsKeyCode", 77, -1, 348);
        // The six defaults are all different keys (G, H, J, K, M, N). The spec does not stop two
        // of them from being set to the same code.
        nightRaidKeyCode = builder.comment("Key that leaves the night raid free camera, GLFW key code (78 = N)")
                .defineInRange("nightRaidKeyCode", 78, -1, 348);
        builder.pop();

        // Heart, sleep and food stats (0-100)
        builder.push("maid_stats");
        maidStatsEnabled = builder.comment("Track heart, sleep and food for tamed maids")
                .define("maidStatsEnabled", true);
        // Per their descriptions, high means at or above and low means at or below. With defaults
        // 80 and 30, heart 80 is high, 30 is low, and 50 is neither.
        heartHighThreshold = builder.comment("Heart at or above this is high")
                .defineInRange("heartHighThreshold", 80, 0, 100);
        // Heart's low default is 30, while sleep's and food's are 20. All six thresholds share the
        // 0–100 range of the stats.
        heartLowThreshold = builder.comment("Heart at or below this is low")
                .defineInRange("heartLowThreshold", 30, 0, 100);
        sleepHighThreshold = builder.comment("Sleep at or above this is high")
                .defineInRange("sleepHighThreshold", 80, 0, 100);
        sleepLowThreshold = builder.comment("Sleep at or below this is low")
                .defineInRange("sleepLowThreshold", 20, 0, 100);
        foodHighThreshold = builder.comment("Food at or above this is high")
                .defineInRange("foodHighThreshold", 80, 0, 100);
        // Nothing checks that low stays below high. Setting foodLowThreshold to 90 and
        // foodHighThreshold to 80 is accepted, and a food value of 85 then meets both.
        foodLowThreshold = builder.comment("Food at or below this is low")
                .defineInRange("foodLowThreshold", 20, 0, 100);
        builder.pop();

        // Heart changes (delta, and cooldown in seconds)
        builder.push("heart");
        // Ranges are doubles bounded 0–64 here, with default 8.0. 0 is inside the allowed span.
        heartOwnerNearbyRange = builder.comment("Owner within this range raises heart")
                .defineInRange("heartOwnerNearbyRange", 8.0, 0.0, 64.0);
        // Deltas are signed and bounded −100..100, so any gain can be turned into a loss. A delta
        // of 100 would cross the whole 0–100 scale at once.
        heartOwnerNearbyDelta = builder.comment("Heart change while the owner is near")
                .defineInRange("heartOwnerNearbyDelta", 1, -100, 100);
        // Cooldowns run from 0 to 86400 seconds, one full day. The default 300 s is five minutes,
        // or 6000 ticks at 20 a second.
        heartOwnerNearbyCooldownSeconds = builder.comment("Cooldown of the owner-near change, in seconds")
                .defineInRange("heartOwnerNearbyCooldownSeconds", 300, 0, 86400);
        heartFollowModeDelta = builder.comment("Heart change while following the owner")
                .defineInRange("heartFollowModeDelta", 1, -100, 100);
        heartFollowModeCooldownSeconds = builder.comment("Cooldown of the follow change, in seconds")
                .defineInRange("heartFollowModeCooldownSeconds", 600, 0, 86400);
        // Default −5 on becoming lonely, against +3 on the owner's return further down. One lonely
        // spell and one return therefore net −2 heart with defaults.
        heartLonelinessEnterDelta = builder.comment("Heart change when she becomes lonely")
                .defineInRange("heartLonelinessEnterDelta", -5, -100, 100);
        heartLonelinessEnterCooldownSeconds = builder.comment("Cooldown of the lonely change, in seconds")
                .defineInRange("heartLonelinessEnterCooldownSeconds", 600, 0, 86400);
        heartLonelinessNoOtherMaidRange = builder.comment("No other maid within this range while lonely")
                .defineInRange("heartLonelinessNoOtherMaidRange", 16.0, 0.0, 64.0);
        // Default −3 with its own 600 s cooldown, kept apart from the −5 of becoming lonely.
        heartLonelinessNoOtherMaidDelta = builder.comment("Extra heart change when lonely and alone")
                .defineInRange("heartLonelinessNoOtherMaidDelta", -3, -100, 100);
        heartLonelinessNoOtherMaidCooldownSeconds = builder.comment("Cooldown of the alone change, in seconds")
                .defineInRange("heartLonelinessNoOtherMaidCooldownSeconds", 600, 0, 86400);
        heartLonelinessExitDelta = builder.comment("Heart change when the owner comes back")
                .defineInRange("heartLonelinessExitDelta", 3, -100, 100);
        heartLonelinessExitCooldownSeconds = builder.comment("Cooldown of the reunion change, in seconds")
                .defineInRange("heartLonelinessExitCooldownSeconds", 300, 0, 86400);
        // Head pat, tail brush and hug all default to +2 with 60 s cooldowns. With defaults, each
        // can add at most 2 heart per minute.
        heartPetHeadDelta = builder.comment("Heart change on a head pat")
                .defineInRange("heartPetHeadDelta", 2, -100, 100);
        heartPetHeadCooldownSeconds = builder.comment("Cooldown of the head pat change, in seconds")
                .defineInRange("heartPetHeadCooldownSeconds", 60, 0, 86400);
        heartTailBrushDelta = builder.comment("Heart change on a tail brush")
                .defineInRange("heartTailBrushDelta", 2, -100, 100);
        heartTailBrushCooldownSeconds = builder.comment("Cooldown of the tail brush change, in seconds")
                .defineInRange("heartTailBrushCooldownSeconds", 60, 0, 86400);
        heartHugDelta = builder.comment("Heart change on a hug")
                .defineInRange("heartHugDelta", 2, -100, 100);
        heartHugCooldownSeconds = builder.comment("Cooldown of the hug change, in seconds")
                .defineInRange("heartHugCooldownSeconds", 60, 0, 86400);
        heartEntertainmentBlockDelta = builder.comment("Heart change when she plays with an entertainment block")
                .defineInRange("heartEntertainmentBlockDelta", 1, -100, 100);
        heartEntertainmentBlockCooldownSeconds = builder.comment("Cooldown of the entertainment change, in seconds")
                .defineInRange("heartEntertainmentBlockCooldownSeconds", 120, 0, 86400);
        // Working defaults to −1 every 600 s and following to +1 every 600 s, so those two
        // defaults balance each other.
        heartWorkModeDelta = builder.comment("Heart change while working")
                .defineInRange("heartWorkModeDelta", -1, -100, 100);
        heartWorkModeCooldownSeconds = builder.comment("Cooldown of the work change, in seconds")
                .defineInRange("heartWorkModeCooldownSeconds", 600, 0, 86400);
        // No cooldown setting goes with this delta.
        heartPlayerAttackDelta = builder.comment("Heart change when a player hits her")
                .defineInRange("heartPlayerAttackDelta", -5, -100, 100);
        heartSleepLowDelta = builder.comment("Heart change while sleep is low")
                .defineInRange("heartSleepLowDelta", -1, -100, 100);
        heartSleepLowCooldownSeconds = builder.comment("Cooldown of the low sleep change, in seconds")
                .defineInRange("heartSleepLowCooldownSeconds", 300, 0, 86400);
        heartSleepHighDelta = builder.comment("Heart change while sleep is high")
                .defineInRange("heartSleepHighDelta", 1, -100, 100);
        heartSleepHighCooldownSeconds = builder.comment("Cooldown of the high sleep change, in seconds")
                .defineInRange("heartSleepHighCooldownSeconds", 300, 0, 86400);
        heartFoodLowDelta = builder.comment("Heart change while food is low")
                .defineInRange("heartFoodLowDelta", -1, -100, 100);
        heartFoodLowCooldownSeconds = builder.comment("Cooldown of the low food change, in seconds")
                .defineInRange("heartFoodLowCooldownSeconds", 300, 0, 86400);
        heartFoodHighDelta = builder.comment("Heart change while food is high")
                .defineInRange("heartFoodHighDelta", 1, -100, 100);
        heartFoodHighCooldownSeconds = builder.comment("Cooldown of the high food change, in seconds")
                .defineInRange("heartFoodHighCooldownSeconds", 300, 0, 86400);
        // A percent in 0.0–100.0. With the default 30.0, a maid with 20 maximum health counts as
        // low below 6 health.
        heartLowHealthPercent = builder.comment("Health below this percent counts as low")
                .defineInRange("heartLowHealthPercent", 30.0, 0.0, 100.0);
        heartLowHealthDelta = builder.comment("Heart change while health is low")
                .defineInRange("heartLowHealthDelta", -1, -100, 100);
        heartLowHealthCooldownSeconds = builder.comment("Cooldown of the low health change, in seconds")
                .defineInRange("heartLowHealthCooldownSeconds", 300, 0, 86400);
        // The three eating deltas have no cooldown. Their defaults of −5, +5 and +1 rank bad,
        // favourite and other food.
        heartDebuffFoodDelta = builder.comment("Heart change on eating food with a bad effect")
                .defineInRange("heartDebuffFoodDelta", -5, -100, 100);
        heartTemptationFoodDelta = builder.comment("Heart change on eating a favourite food")
                .defineInRange("heartTemptationFoodDelta", 5, -100, 100);
        heartNormalFoodDelta = builder.comment("Heart change on eating other food")
                .defineInRange("heartNormalFoodDelta", 1, -100, 100);
        // The same default of 16.0 as the lonely no-other-maid range, but a separate value that
        // can be changed alone.
        heartOtherTamedMaidRange = builder.comment("Another tamed maid within this range cheers her up")
                .defineInRange("heartOtherTamedMaidRange", 16.0, 0.0, 64.0);
        heartOtherTamedMaidDelta = builder.comment("Heart change near another tamed maid")
                .defineInRange("heartOtherTamedMaidDelta", 1, -100, 100);
        heartOtherTamedMaidCooldownSeconds = builder.comment("Cooldown of the other maid change, in seconds")
                .defineInRange("heartOtherTamedMaidCooldownSeconds", 600, 0, 86400);
        builder.pop();

        // Sleep changes (delta, and cooldown in seconds)
        builder.push("sleep");
        // With defaults, sleep rises 5 every 30 s while she sleeps. Going from 0 to 100 takes 20
        // steps, or 600 s.
        sleepSleepingDelta = builder.comment("Sleep change while she sleeps")
                .defineInRange("sleepSleepingDelta", 5, -100, 100);
        sleepSleepingCooldownSeconds = builder.comment("Cooldown of the sleeping change, in seconds")
                .defineInRange("sleepSleepingCooldownSeconds", 30, 0, 86400);
        // Default −1 every 120 s. From 100, working alone would bring sleep to 0 after 100 steps,
        // 12000 s.
        sleepWorkModeDelta = builder.comment("Sleep change while working")
                .defineInRange("sleepWorkModeDelta", -1, -100, 100);
        sleepWorkModeCooldownSeconds = builder.comment("Cooldown of the work change, in seconds")
                .defineInRange("sleepWorkModeCooldownSeconds", 120, 0, 86400);
        sleepIdleModeDelta = builder.comment("Sleep change while idle")
                .defineInRange("sleepIdleModeDelta", 1, -100, 100);
        sleepIdleModeCooldownSeconds = builder.comment("Cooldown of the idle change, in seconds")
                .defineInRange("sleepIdleModeCooldownSeconds", 120, 0, 86400);
        builder.pop();

        // Food changes (delta, and cooldown in seconds)
        builder.push("food");
        // Eating adds +20, +10 or +5 food by default. Even debuff food still adds food, although
        // its heart delta defaults to −5.
        foodTemptationFoodDelta = builder.comment("Food change on eating a favourite food")
                .defineInRange("foodTemptationFoodDelta", 20, -100, 100);
        foodNormalFoodDelta = builder.comment("Food change on eating other food")
                .defineInRange("foodNormalFoodDelta", 10, -100, 100);
        foodDebuffFoodDelta = builder.comment("Food change on eating food with a bad effect")
                .defineInRange("foodDebuffFoodDelta", 5, -100, 100);
        // Default −1 every 120 s. From 100, food reaches 0 after 12000 s, 200 minutes, if she does
        // not eat.
        foodDecayDelta = builder.comment("Food change over time")
                .defineInRange("foodDecayDelta", -1, -100, 100);
        foodDecayCooldownSeconds = builder.comment("Time between two food decays, in seconds")
                .defineInRange("foodDecayCooldownSeconds", 120, 0, 86400);
        builder.pop();

        // Loneliness while the owner is away
        builder.push("loneliness");
        // Defaults are detect 16 and exit 8. By their descriptions, the owner must come closer to
        // end loneliness than the distance at which the owner counts as near.
        detectRange = builder.comment("Owner within this range is near")
                .defineInRange("detectRange", 16.0, 1.0, 128.0);
        exitRange = builder.comment("Owner within this range ends loneliness")
                .defineInRange("exitRange", 8.0, 1.0, 128.0);
        // 300 s by default, five minutes or 6000 ticks without the owner.
        noPlayerTimeoutSeconds = builder.comment("Time without the owner before she feels lonely, in seconds")
                .defineInRange("noPlayerTimeoutSeconds", 300, 0, 86400);
        speakIntervalSeconds = builder.comment("Time between two lonely lines, in seconds")
                .defineInRange("speakIntervalSeconds", 60, 0, 86400);
        // Bounded 1–5, as levels the player sees. How they map onto effect amplifiers is up to the
        // code that applies them.
        slownessLevel = builder.comment("Slowness level while lonely")
                .defineInRange("slownessLevel", 1, 1, 5);
        weaknessLevel = builder.comment("Weakness level while lonely")
                .defineInRange("weaknessLevel", 1, 1, 5);
        // When true, effectDurationSeconds below goes unused, according to its own description.
        effectIsInfinite = builder.comment("Lonely effects last until the owner comes back")
                .define("effectIsInfinite", true);
        effectDurationSeconds = builder.comment("Length of the lonely effects when not infinite, in seconds")
                .defineInRange("effectDurationSeconds", 60, 0, 86400);
        // 0 is allowed and, by its description, turns the pose off. Other durations also accept 0
        // but do not all say what it means.
        beggingDurationSeconds = builder.comment("Begging pose when the owner comes back, in seconds (0 = off)")
                .defineInRange("beggingDurationSeconds", 3, 0, 86400);
        guduAnimationDurationSeconds = builder.comment("Lonely animation length, in seconds (0 = off)")
                .defineInRange("guduAnimationDurationSeconds", 5, 0, 86400);
        builder.pop();

        // Greeting, head cover, tail sway and mercy lines
        builder.push("reactions");
        hiGreetingEnabled = builder.comment("Wave when the owner comes near")
                .define("hiGreetingEnabled", true);
        // The greeting and sword-watch ranges both default to 6.0, within the 0–64 span.
        hiGreetRange = builder.comment("Range of the greeting")
                .defineInRange("hiGreetRange", 6.0, 0.0, 64.0);
        baotouEnabled = builder.comment("Cover her head when a player holds a diamond sword near her")
                .define("baotouEnabled", true);
        baotouRange = builder.comment("Range of the sword watch")
                .defineInRange("baotouRange", 6.0, 0.0, 64.0);
        // The watch time and the animation both default to 3 s. The 30 s cooldown below sets the
        // least gap between two head covers.
        baotouWatchTimeSeconds = builder.comment("Time the sword must be held before she reacts, in seconds")
                .defineInRange("baotouWatchTimeSeconds", 3, 0, 86400);
        baotouAnimationDurationSeconds = builder.comment("Head cover animation length, in seconds")
                .defineInRange("baotouAnimationDurationSeconds", 3, 0, 86400);
        baotouCooldownSeconds = builder.comment("Cooldown of the head cover, in seconds")
                .defineInRange("baotouCooldownSeconds", 30, 0, 86400);
        hitBaotouEnabled = builder.comment("Cover her head when hit with a diamond sword")
                .define("hitBaotouEnabled", true);
        hitBaotouAnimationDurationSeconds = builder.comment("Hit head cover animation length, in seconds (0 = off)")
                .defineInRange("hitBaotouAnimationDurationSeconds", 3, 0, 86400);
        yaowbEnabled = builder.comment("Sway her tail when she stops walking")
                .define("yaowbEnabled", true);
        yaowbAnimationDurationSeconds = builder.comment("Tail sway animation length, in seconds (0 = off)")
                .defineInRange("yaowbAnimationDurationSeconds", 3, 0, 86400);
        begForMercyEnabled = builder.comment("Beg for mercy at low health")
                .define("begForMercyEnabled", true);
        // An integer health percent in 0–100. With default 30, a maid at exactly 30 percent health
        // already begs, since the description says at or below.
        begForMercyHealthThreshold = builder.comment("Health percent at or below which she begs")
                .defineInRange("begForMercyHealthThreshold", 30, 0, 100);
        begForMercyIntervalSeconds = builder.comment("Time between two mercy lines, in seconds")
                .defineInRange("begForMercyIntervalSeconds", 10, 0, 86400);
        builder.pop();

        // Pet head, hug, tail brush and choke
        builder.push("interactions");
        petHeadEnabled = builder.comment("Allow petting her head")
                .define("petHeadEnabled", true);
        hugEnabled = builder.comment("Allow hugging her")
                .define("hugEnabled", true);
        tailBrushEnabled = builder.comment("Allow brushing her tail")
                .define("tailBrushEnabled", true);
        // At 1.0 she keeps full speed; the default 0.5 halves it, and 0.0 is the lowest value the
        // range allows.
        tailBrushSandSpeedMultiplier = builder.comment("Speed multiplier while sand is in her tail")
                .defineInRange("tailBrushSandSpeedMultiplier", 0.5, 0.0, 1.0);
        chokeEventEnabled = builder.comment("Allow the choke event")
                .define("chokeEventEnabled", true);
        chokeEventDamageAmount = builder.comment("Damage per choke hit")
                .defineInRange("chokeEventDamageAmount", 1, 0, 100);
        // The default of 1 damage every 2 s comes to 0.5 damage a second while the choke lasts. An
        // interval of 0 disables damage, per its description.
        chokeEventDamageIntervalSeconds = builder.comment("Time between two choke hits, in seconds (0 = no damage)")
                .defineInRange("chokeEventDamageIntervalSeconds", 2, 0, 86400);
        chokeEventSpeechCooldownSeconds = builder.comment("Time between two choke lines, in seconds (0 = silent)")
                .defineInRange("chokeEventSpeechCooldownSeconds", 3, 0, 86400);
        builder.pop();

        // Requests from a happy maid
        builder.push("requests");
        maidRequestIdleOnly = builder.comment("Only an idle maid asks for anything")
                .define("maidRequestIdleOnly", true);
        // A shared 120 s wait after any of the three requests, while each request also keeps its
        // own 300 s cooldown below.
        maidRequestTriggerIntervalSeconds = builder.comment("Shared wait after any pet head, hug or tail brush request, in seconds")
                .defineInRange("maidRequestTriggerIntervalSeconds", 120, 0, 86400);
        // 0.1 per 5 s check means on average one request every 10 checks, 50 s, once the shared
        // wait and the cooldown allow.
        maidRequestPetHeadProbability = builder.comment("Chance to ask for a head pat, checked every 5 s, 0-1")
                .defineInRange("maidRequestPetHeadProbability", 0.1, 0.0, 1.0);
        maidRequestPetHeadRange = builder.comment("Owner range of the head pat request")
                .defineInRange("maidRequestPetHeadRange", 8.0, 0.0, 64.0);
        maidRequestPetHeadCooldownSeconds = builder.comment("Cooldown of the head pat request, in seconds")
                .defineInRange("maidRequestPetHeadCooldownSeconds", 300, 0, 86400);
        maidRequestHugProbability = builder.comment("Chance per check to ask for a hug, 0-1")
                .defineInRange("maidRequestHugProbability", 0.1, 0.0, 1.0);
        maidRequestHugRange = builder.comment("Owner range of the hug request")
                .defineInRange("maidRequestHugRange", 8.0, 0.0, 64.0);
        maidRequestHugCooldownSeconds = builder.comment("Cooldown of the hug request, in seconds")
                .defineInRange("maidRequestHugCooldownSeconds", 300, 0, 86400);
        maidRequestTailBrushProbability = builder.comment("Chance per check to ask for a tail brush, 0-1")
                .defineInRange("maidRequestTailBrushProbability", 0.1, 0.0, 1.0);
        maidRequestTailBrushRange = builder.comment("Owner range of the tail brush request")
                .defineInRange("maidRequestTailBrushRange", 8.0, 0.0, 64.0);
        maidRequestTailBrushCooldownSeconds = builder.comment("Cooldown of the tail brush request, in seconds")
                .defineInRange("maidRequestTailBrushCooldownSeconds", 300, 0, 86400);
        // Default 0.05, half the chance of each request, or on average once per 20 checks.
        maidShowOffProbability = builder.comment("Chance per check to show off, 0-1")
                .defineInRange("maidShowOffProbability", 0.05, 0.0, 1.0);
        maidShowOffRange = builder.comment("Owner range of the show-off")
                .defineInRange("maidShowOffRange", 8.0, 0.0, 64.0);
        maidShowOffCooldownSeconds = builder.comment("Cooldown of the show-off, in seconds")
                .defineInRange("maidShowOffCooldownSeconds", 300, 0, 86400);
        maidShowOffDurationSeconds = builder.comment("Length of the show-off, in seconds")
                .defineInRange("maidShowOffDurationSeconds", 5, 0, 86400);
        builder.pop();

        // Sleepy maid
        builder.push("sleep_events");
        // Defaults to 20, the same as sleepLowThreshold, but the two are separate values and can
        // differ.
        kunEventEnabled = builder.comment("Play the sleepy animation when sleep is low")
                .define("kunEventEnabled", true);
        kunEventThreshold = builder.comment("Sleep at or below which she gets sleepy")
                .defineInRange("kunEventThreshold", 20, 0, 100);
        kunEventCooldownSeconds = builder.comment("Cooldown of the sleepy animation, in seconds")
                .defineInRange("kunEventCooldownSeconds", 300, 0, 86400);
        sleepRequestProbability = builder.comment("Chance per check to ask for sleep, 0-1")
                .defineInRange("sleepRequestProbability", 0.1, 0.0, 1.0);
        sleepRequestRange = builder.comment("Owner range of the sleep request")
                .defineInRange("sleepRequestRange", 8.0, 0.0, 64.0);
        sleepRequestCooldownSeconds = builder.comment("Cooldown of the sleep request, in seconds")
                .defineInRange("sleepRequestCooldownSeconds", 300, 0, 86400);
        sleepRequestGameLostDurationSeconds = builder.comment("Length of the sad pose of the sleep request, in seconds")
                .defineInRange("sleepRequestGameLostDurationSeconds", 10, 0, 86400);
        builder.pop();

        // Hungry maid
        builder.push("food_events");
        // 0 disables it, by its description. The default 0.1 matches the other per-check requests.
        hungerEventProbability = builder.comment("Chance per check to ask for food when food is low, 0-1 (0 = off)")
                .defineInRange("hungerEventProbability", 0.1, 0.0, 1.0);
        hungerEventRange = builder.comment("Owner range of the hunger request")
                .defineInRange("hungerEventRange", 8.0, 0.0, 64.0);
        hungerEventCooldownSeconds = builder.comment("Cooldown of the hunger request, in seconds")
                .defineInRange("hungerEventCooldownSeconds", 300, 0, 86400);
        hungerEventGameLostDurationSeconds = builder.comment("Length of the sad pose of the hunger request, in seconds")
                .defineInRange("hungerEventGameLostDurationSeconds", 10, 0, 86400);
        // Default 0.05, half the hunger request's chance, and counted only for a sitting hungry
        // maid by its description.
        tailBiteEventProbability = builder.comment("Chance per check that a sitting hungry maid bites her tail, 0-1")
                .defineInRange("tailBiteEventProbability", 0.05, 0.0, 1.0);
        tailBiteEventEatTailDurationSeconds = builder.comment("Eat-tail length shown on the stats config screen, in seconds")
                .defineInRange("tailBiteEventEatTailDurationSeconds", 10, 0, 86400);
        builder.pop();

        // Lines about her stats
        builder.push("stat_talk");
        // Each stat line has an on/off switch followed by its own cooldown, 300 s by default. Only
        // heart has no high line.
        sleepLowTalkEnabled = builder.comment("Talk when sleep is low")
                .define("sleepLowTalkEnabled", true);
        sleepLowTalkCooldownSeconds = builder.comment("Cooldown of the low sleep line, in seconds")
                .defineInRange("sleepLowTalkCooldownSeconds", 300, 0, 86400);
        sleepHighTalkEnabled = builder.comment("Talk when sleep is high")
                .define("sleepHighTalkEnabled", true);
        sleepHighTalkCooldownSeconds = builder.comment("Cooldown of the high sleep line, in seconds")
                .defineInRange("sleepHighTalkCooldownSeconds", 300, 0, 86400);
        foodLowTalkEnabled = builder.comment("Talk when food is low")
                .define("foodLowTalkEnabled", true);
        foodLowTalkCooldownSeconds = builder.comment("Cooldown of the low food line, in seconds")
                .defineInRange("foodLowTalkCooldownSeconds", 300, 0, 86400);
        foodHighTalkEnabled = builder.comment("Talk when food is high")
                .define("foodHighTalkEnabled", true);
        foodHighTalkCooldownSeconds = builder.comment("Cooldown of the high food line, in seconds")
                .defineInRange("foodHighTalkCooldownSeconds", 300, 0, 86400);
        heartLowTalkEnabled = builder.comment("Talk when heart is low")
                .define("heartLowTalkEnabled", true);
        heartLowTalkCooldownSeconds = builder.comment("Cooldown of the low heart line, in seconds")
                .defineInRange("heartLowTalkCooldownSeconds", 300, 0, 86400);
        builder.pop();

        // Effects from her stats
        builder.push("stat_buffs");
        // Buff thresholds default to 90 and 10, stricter than the 80 and 20–30 of the basic stat
        // thresholds. A stat can therefore be high without earning its buff.
        heartHighBuffEnabled = builder.comment("Regeneration, fire resistance and water breathing at high heart")
                .define("heartHighBuffEnabled", true);
        heartHighBuffThreshold = builder.comment("Heart at or above which the buff applies")
                .defineInRange("heartHighBuffThreshold", 90, 0, 100);
        heartLowBuffEnabled = builder.comment("Weakness at low heart")
                .define("heartLowBuffEnabled", true);
        heartLowBuffThreshold = builder.comment("Heart at or below which the debuff applies")
                .defineInRange("heartLowBuffThreshold", 10, 0, 100);
        sleepHighBuffEnabled = builder.comment("Absorption at high sleep")
                .define("sleepHighBuffEnabled", true);
        sleepHighBuffThreshold = builder.comment("Sleep at or above which the buff applies")
                .defineInRange("sleepHighBuffThreshold", 90, 0, 100);
        sleepLowBuffEnabled = builder.comment("Slowness, weakness and mining fatigue at low sleep")
                .define("sleepLowBuffEnabled", true);
        sleepLowBuffThreshold = builder.comment("Sleep at or below which the debuff applies")
                .defineInRange("sleepLowBuffThreshold", 10, 0, 100);
        foodHighBuffEnabled = builder.comment("Strength and haste at high food")
                .define("foodHighBuffEnabled", true);
        foodHighBuffThreshold = builder.comment("Food at or above which the buff applies")
                .defineInRange("foodHighBuffThreshold", 90, 0, 100);
        foodLowBuffEnabled = builder.comment("Hunger, slowness and weakness at low food")
                .define("foodLowBuffEnabled", true);
        foodLowBuffThreshold = builder.comment("Food at or below which the debuff applies")
                .defineInRange("foodLowBuffThreshold", 10, 0, 100);
        // One threshold applies to all three stats. With 90, heart 95, sleep 92 and food 89 give
        // no resistance.
        allHighBuffEnabled = builder.comment("Resistance when heart, sleep and food are all high")
                .define("allHighBuffEnabled", true);
        allHighBuffThreshold = builder.comment("All three at or above this")
                .defineInRange("allHighBuffThreshold", 90, 0, 100);
        builder.pop();

        // Starving, exhaustion, sadness, fear and overeating
        builder.push("extreme_events");
        // Starving, exhaustion and overeating all default to 1 damage every 5 s, or 0.2 damage a
        // second.
        starvingEventEnabled = builder.comment("Take damage while food is 0")
                .define("starvingEventEnabled", true);
        starvingDamageAmount = builder.comment("Damage per starving hit")
                .defineInRange("starvingDamageAmount", 1, 0, 100);
        starvingDamageIntervalSeconds = builder.comment("Time between two starving hits, in seconds")
                .defineInRange("starvingDamageIntervalSeconds", 5, 0, 86400);
        // The 10 s speech cooldown is twice the 5 s damage interval. With defaults she speaks at
        // most once for every two hits.
        starvingSpeechCooldownSeconds = builder.comment("Time between two starving lines, in seconds")
                .defineInRange("starvingSpeechCooldownSeconds", 10, 0, 86400);
        suddenDeathEventEnabled = builder.comment("Take damage while sleep is 0")
                .define("suddenDeathEventEnabled", true);
        suddenDeathDamageAmount = builder.comment("Damage per exhaustion hit")
                .defineInRange("suddenDeathDamageAmount", 1, 0, 100);
        suddenDeathDamageIntervalSeconds = builder.comment("Time between two exhaustion hits, in seconds")
                .defineInRange("suddenDeathDamageIntervalSeconds", 5, 0, 86400);
        suddenDeathSpeechCooldownSeconds = builder.comment("Time between two exhaustion lines, in seconds")
                .defineInRange("suddenDeathSpeechCooldownSeconds", 10, 0, 86400);
        sadEventProbability = builder.comment("Chance per check that a low-heart maid is sad, 0-1 (0 = off)")
                .defineInRange("sadEventProbability", 0.1, 0.0, 1.0);
        sadEventGameLostDurationSeconds = builder.comment("Length of the sad pose, in seconds")
                .defineInRange("sadEventGameLostDurationSeconds", 5, 0, 86400);
        sadEventCooldownSeconds = builder.comment("Cooldown of the sad event, in seconds")
                .defineInRange("sadEventCooldownSeconds", 300, 0, 86400);
        fearEventEnabled = builder.comment("Cover her head when a player comes near at low heart")
                .define("fearEventEnabled", true);
        // Fear starts below 20 heart, and the escape event further down at or below 10. At heart
        // 10 both thresholds are met with defaults.
        fearEventHeartThreshold = builder.comment("Heart below which she is afraid")
                .defineInRange("fearEventHeartThreshold", 20, 0, 100);
        fearEventPlayerRange = builder.comment("Player range of the fear event")
                .defineInRange("fearEventPlayerRange", 8.0, 0.0, 64.0);
        fearEventBaotouDurationSeconds = builder.comment("Head cover length of the fear event, in seconds")
                .defineInRange("fearEventBaotouDurationSeconds", 3, 0, 86400);
        // Both fear and escape are skipped at or below 30 percent health, by their descriptions,
        // so a badly hurt maid does neither.
        fearEventHealthThreshold = builder.comment("No fear at or below this health percent")
                .defineInRange("fearEventHealthThreshold", 30, 0, 100);
        overeatingDeathEnabled = builder.comment("Take damage while overfed")
                .define("overeatingDeathEnabled", true);
        // The default 100 is the top of the 0–100 range, so with the default only a full food stat
        // counts as overfed.
        overeatingDeathFoodThreshold = builder.comment("Food at or above which she is overfed")
                .defineInRange("overeatingDeathFoodThreshold", 100, 0, 100);
        overeatingDeathDamageAmount = builder.comment("Damage per overeating hit")
                .defineInRange("overeatingDeathDamageAmount", 1, 0, 100);
        overeatingDeathDamageIntervalSeconds = builder.comment("Time between two overeating hits, in seconds")
                .defineInRange("overeatingDeathDamageIntervalSeconds", 5, 0, 86400);
        builder.pop();

        // Running from players at very low heart
        builder.push("escape_event");
        escapeEventEnabled = builder.comment("Run from a nearby player at very low heart")
                .define("escapeEventEnabled", true);
        escapeEventHeartThreshold = builder.comment("Heart at or below which she runs")
                .defineInRange("escapeEventHeartThreshold", 10, 0, 100);
        escapeEventPlayerRange = builder.comment("Player range of the escape")
                .defineInRange("escapeEventPlayerRange", 8.0, 0.0, 64.0);
        // The flee distance of 16 is twice the 8.0 player range that starts the escape.
        escapeEventFleeDistance = builder.comment("How far she runs")
                .defineInRange("escapeEventFleeDistance", 16.0, 0.0, 64.0);
        escapeEventBaotouDurationSeconds = builder.comment("Head cover length after running, in seconds")
                .defineInRange("escapeEventBaotouDurationSeconds", 3, 0, 86400);
        escapeEventHealthThreshold = builder.comment("No escape at or below this health percent")
                .defineInRange("escapeEventHealthThreshold", 30, 0, 100);
        builder.pop();

        // Comfort during thunder and sleeping together
        builder.push("thunder_comfort");
        // 0.3 per 5 s check during thunder is on average one trigger in about 3.3 checks, some 17
        // s, before the cooldown applies.
        thunderComfortProbability = builder.comment("Chance of the thunder comfort, checked every 5 s during thunder, 0-1")
                .defineInRange("thunderComfortProbability", 0.3, 0.0, 1.0);
        // Strictly above 50 by its description, so heart of exactly 50 does not seek comfort.
        thunderComfortHeartThreshold = builder.comment("Heart above which she seeks comfort")
                .defineInRange("thunderComfortHeartThreshold", 50, 0, 100);
        thunderComfortPlayerRange = builder.comment("Player range of the thunder comfort")
                .defineInRange("thunderComfortPlayerRange", 16.0, 0.0, 64.0);
        // 6000 ticks is 300 s at 20 ticks a second. The cap 1728000 is 86400 s, in line with the
        // seconds-based caps.
        thunderComfortCooldownTicks = builder.comment("Cooldown of the thunder comfort in ticks")
                .defineInRange("thunderComfortCooldownTicks", 6000, 0, 1728000);
        togetherSleepEnabled = builder.comment("Look for a bed together after the thunder comfort")
                .define("togetherSleepEnabled", true);
        builder.pop();

        // Darkness
        builder.push("darkness");
        // The only darkness setting: its heart change has no configurable delta here, only this
        // cooldown.
        darknessHeartCooldownSeconds = builder.comment("Cooldown of the heart loss in the dark, in seconds")
                .defineInRange("darknessHeartCooldownSeconds", 60, 0, 86400);
        builder.pop();

        // Maid death
        builder.push("death");
        maidDeathDropsEnabled = builder.comment("Drop the listed items when she dies")
                .define("maidDeathDropsEnabled", true);
        // defineListAllowEmpty accepts an empty list, which gives no drops. Each element only has
        // to be a String, so an id that names no item still passes the spec and is only met where
        // the list is read.
        maidDeathDropsItems = builder.comment("Item ids dropped on death, one each")
                .defineListAllowEmpty("maidDeathDropsItems", List.of("minecraft:poppy"), o -> o instanceof String);
        // 0 turns witnessing off by its description, so the lower end of the range doubles as the
        // switch.
        witnessKillRange = builder.comment("Tamed maids within this range see a player kill a maid (0 = off)")
                .defineInRange("witnessKillRange", 16.0, 0.0, 64.0);
        builder.pop();

        // Cleaning her tail
        builder.push("cleanwb");
        cleanwbProbability = builder.comment("Chance per check to clean her tail, 0-1 (0 = off)")
                .defineInRange("cleanwbProbability", 0.05, 0.0, 1.0);
        cleanwbCooldownSeconds = builder.comment("Cooldown of the tail cleaning, in seconds")
                .defineInRange("cleanwbCooldownSeconds", 300, 0, 86400);
        builder.pop();

        // Gohei dance for the owner
        builder.push("gohei_dance");
        goheiDanceProbability = builder.comment("Chance per check to dance, 0-1 (0 = off)")
                .defineInRange("goheiDanceProbability", 0.05, 0.0, 1.0);
        goheiDanceHeartThreshold = builder.comment("Heart above which she dances")
                .defineInRange("goheiDanceHeartThreshold", 70, 0, 100);
        goheiDanceOwnerRange = builder.comment("Owner range of the dance")
                .defineInRange("goheiDanceOwnerRange", 8.0, 0.0, 64.0);
        goheiDanceDurationSeconds = builder.comment("Length of the dance, in seconds")
                .defineInRange("goheiDanceDurationSeconds", 10, 0, 86400);
        goheiDanceCooldownSeconds = builder.comment("Cooldown of the dance, in seconds")
                .defineInRange("goheiDanceCooldownSeconds", 600, 0, 86400);
        builder.pop();

        // Trapped maid
        builder.push("jijiji");
        // A single switch, with no tuning values in its section.
        jijijiEventEnabled = builder.comment("Struggle when stuck in lava")
                .define("jijijiEventEnabled", true);
        builder.pop();

        // Wild maids and fights
        builder.push("wild_maid");
        wildMaidFunEnabled = builder.comment("Wild maids attack nearby players")
                .define("wildMaidFunEnabled", true);
        wildMaidRetaliationEnabled = builder.comment("Wild maids hit back")
                .define("wildMaidRetaliationEnabled", true);
        wildMaidMonsterTargetingEnabled = builder.comment("Idle monsters target wild maids")
                .define("wildMaidMonsterTargetingEnabled", true);
        // Bounded 0–128, twice the 64 cap of most ranges in this class.
        wildMaidMaxChaseRange = builder.comment("Wild maids give up a chase beyond this range")
                .defineInRange("wildMaidMaxChaseRange", 16.0, 0.0, 128.0);
        fightCommandEnabled = builder.comment("Allow the /fight command")
                .define("fightCommandEnabled", true);
        builder.pop();

        // Asking the owner for food
        builder.push("ask_food");
        askFoodProbability = builder.comment("Chance per check to ask for food, 0-1 (0 = off)")
                .defineInRange("askFoodProbability", 0.1, 0.0, 1.0);
        askFoodRange = builder.comment("Owner range of the request")
                .defineInRange("askFoodRange", 8.0, 0.0, 64.0);
        askFoodBegDurationSeconds = builder.comment("Length of the begging, in seconds")
                .defineInRange("askFoodBegDurationSeconds", 10, 0, 86400);
        askFoodCooldownSeconds = builder.comment("Cooldown of the request, in seconds")
                .defineInRange("askFoodCooldownSeconds", 300, 0, 86400);
        // Min 0 and max 40 form a food window. Nothing stops min from exceeding max, which would
        // leave no food level inside it.
        askFoodMinFoodLevel = builder.comment("Lowest food at which she asks")
                .defineInRange("askFoodMinFoodLevel", 0, 0, 100);
        askFoodMaxFoodLevel = builder.comment("Highest food at which she asks")
                .defineInRange("askFoodMaxFoodLevel", 40, 0, 100);
        askFoodHeartThreshold = builder.comment("Heart above which she asks")
                .defineInRange("askFoodHeartThreshold", 30, 0, 100);
        builder.pop();

        // Taking a snack from a cabinet
        builder.push("snack_cabinet");
        snackCabinetProbability = builder.comment("Chance per check to look for a snack, 0-1 (0 = off)")
                .defineInRange("snackCabinetProbability", 0.1, 0.0, 1.0);
        snackCabinetRange = builder.comment("Search range for a cabinet")
                .defineInRange("snackCabinetRange", 16.0, 0.0, 64.0);
        snackCabinetCooldownSeconds = builder.comment("Cooldown of the snack, in seconds")
                .defineInRange("snackCabinetCooldownSeconds", 600, 0, 86400);
        // A double in 0–100, although heart thresholds elsewhere are ints. The default 30.0
        // matches the int defaults of similar checks.
        snackCabinetMoodMin = builder.comment("Heart needed for a snack")
                .defineInRange("snackCabinetMoodMin", 30.0, 0.0, 100.0);
        snackCabinetFoodMax = builder.comment("Highest food at which she looks for a snack")
                .defineInRange("snackCabinetFoodMax", 60, 0, 100);
        builder.pop();

        // Going to bed for a rest
        builder.push("go_to_bed");
        goToBedProbability = builder.comment("Chance per check to go to bed, 0-1 (0 = off)")
                .defineInRange("goToBedProbability", 0.1, 0.0, 1.0);
        goToBedSearchRange = builder.comment("Search range for a bed")
                .defineInRange("goToBedSearchRange", 16.0, 0.0, 64.0);
        goToBedCooldownSeconds = builder.comment("Cooldown of the rest, in seconds")
                .defineInRange("goToBedCooldownSeconds", 600, 0, 86400);
        goToBedSearchTimeoutSeconds = builder.comment("Time she looks for a bed, in seconds")
                .defineInRange("goToBedSearchTimeoutSeconds", 30, 0, 86400);
        goToBedMoodMin = builder.comment("Heart above which she goes to bed")
                .defineInRange("goToBedMoodMin", 30.0, 0.0, 100.0);
        // The sleep window is 0–40 by default. As with the ask-food window, the spec does not keep
        // min at or under max.
        goToBedSleepMin = builder.comment("Lowest sleep at which she goes to bed")
                .defineInRange("goToBedSleepMin", 0, 0, 100);
        goToBedSleepMax = builder.comment("Highest sleep at which she goes to bed")
                .defineInRange("goToBedSleepMax", 40, 0, 100);
        goToBedFleeDistance = builder.comment("How far she runs when hit on the way")
                .defineInRange("goToBedFleeDistance", 8.0, 0.0, 64.0);
        goToBedFleeDurationSeconds = builder.comment("How long she runs, in seconds")
                .defineInRange("goToBedFleeDurationSeconds", 5, 0, 86400);
        builder.pop();

        // Eating her own food
        builder.push("self_eat");
        selfEatEnabled = builder.comment("Eat from her own inventory when hungry")
                .define("selfEatEnabled", true);
        // She eats at food 20 or less, a bite every 10 s by default. Fetching from a container
        // instead uses a strict "below 20".
        selfEatTriggerFoodLevel = builder.comment("Food at or below which she eats")
                .defineInRange("selfEatTriggerFoodLevel", 20, 0, 100);
        selfEatIntervalSeconds = builder.comment("Time between two bites, in seconds")
                .defineInRange("selfEatIntervalSeconds", 10, 0, 86400);
        builder.pop();

        // Fetching food from a container
        builder.push("self_reliance");
        selfRelianceEnabled = builder.comment("Fetch food from a nearby container when hungry")
                .define("selfRelianceEnabled", true);
        selfRelianceFoodThreshold = builder.comment("Food below which she fetches food")
                .defineInRange("selfRelianceFoodThreshold", 20, 0, 100);
        selfRelianceSearchRange = builder.comment("Search range for a container")
                .defineInRange("selfRelianceSearchRange", 16.0, 0.0, 64.0);
        // Bounded 0.1–5.0, so the multiplier cannot be 0. The default 1.5 is half again her speed.
        selfRelianceSpeedMultiplier = builder.comment("Speed multiplier on the way")
                .defineInRange("selfRelianceSpeedMultiplier", 1.5, 0.1, 5.0);
        selfRelianceCooldownSeconds = builder.comment("Cooldown of the fetch, in seconds")
                .defineInRange("selfRelianceCooldownSeconds", 300, 0, 86400);
        selfReliancePanicFleeDistance = builder.comment("How far she runs when caught")
                .defineInRange("selfReliancePanicFleeDistance", 8.0, 0.0, 64.0);
        selfReliancePanicDurationSeconds = builder.comment("How long she runs, in seconds")
                .defineInRange("selfReliancePanicDurationSeconds", 5, 0, 86400);
        selfReliancePanicAnimDurationSeconds = builder.comment("Length of the panic animation, in seconds")
                .defineInRange("selfReliancePanicAnimDurationSeconds", 3, 0, 86400);
        builder.pop();

        // Scare when hit by a player
        builder.push("scare");
        scareEnabled = builder.comment("Scare the player's screen when they hit her")
                .define("scareEnabled", true);
        scareDurationSeconds = builder.comment("Length of the scare, in seconds")
                .defineInRange("scareDurationSeconds", 3, 0, 86400);
        // 0 means any health, by its description. With 30 she needs at least 30 percent health for
        // the scare.
        scareMinHealthPercent = builder.comment("Health percent she needs for the scare (0 = any)")
                .defineInRange("scareMinHealthPercent", 30, 0, 100);
        builder.pop();

        // Dancing
        builder.push("more_dance");
        moreDanceEnabled = builder.comment("Dance when right-clicked with the trigger item")
                .define("moreDanceEnabled", true);
        // A string with no validator, so a mistyped id still loads and is not caught by the spec.
        moreDanceItem = builder.comment("Item id that starts and stops the dance")
                .define("moreDanceItem", "minecraft:music_disc_cat");
        builder.pop();

        // Pulling her tail
        builder.push("pull_tail");
        pullwbEnabled = builder.comment("Allow pulling her tail")
                .define("pullwbEnabled", true);
        tailPullInteractionEnabled = builder.comment("React after her tail is pulled three times")
                .define("tailPullInteractionEnabled", true);
        // Above 50 heart is friendly by its description, so heart of exactly 50 is not.
        tailPullInteractionHeartThreshold = builder.comment("Heart above which the reaction is friendly")
                .defineInRange("tailPullInteractionHeartThreshold", 50, 0, 100);
        tailPullInteractionHealthThreshold = builder.comment("No reaction at or below this health percent")
                .defineInRange("tailPullInteractionHealthThreshold", 30, 0, 100);
        builder.pop();

        // Pulling her ear
        builder.push("pull_ear");
        pullearEnabled = builder.comment("Allow pulling her ear")
                .define("pullearEnabled", true);
        pullearSoundIntervalSeconds = builder.comment("Time between two ear pull sounds, in seconds")
                .defineInRange("pullearSoundIntervalSeconds", 2, 0, 86400);
        // 0 picks a sound at random and 1–7 choose a fixed one. The range cap is what limits the
        // choice to seven.
        pullearSoundIndex = builder.comment("Hurt sound 1-7, or 0 for a random one")
                .defineInRange("pullearSoundIndex", 0, 0, 7);
        // By the descriptions, the first damage comes 1 s after the pull begins, then every 2 s.
        // Over 5 s that gives hits at 1, 3 and 5 s, or 3 damage at the default 1 each.
        pullearDamageDelaySeconds = builder.comment("Time before the first damage, in seconds")
                .defineInRange("pullearDamageDelaySeconds", 1, 0, 86400);
        pullearDamageIntervalSeconds = builder.comment("Time between two damages, in seconds")
                .defineInRange("pullearDamageIntervalSeconds", 2, 0, 86400);
        pullearDamageAmount = builder.comment("Damage per hit")
                .defineInRange("pullearDamageAmount", 1, 0, 100);
        builder.pop();

        // Tail circle near a cake
        builder.push("tail_circle");
        tailCircleEnabled = builder.comment("Circle her tail near the cake block")
                .define("tailCircleEnabled", true);
        // Tail circle and love cake define separate block ids, both defaulting to minecraft:cake,
        // so changing one leaves the other as it was.
        tailCircleCakeBlock = builder.comment("Block id of the cake")
                .define("tailCircleCakeBlock", "minecraft:cake");
        builder.pop();

        // Love cake
        builder.push("love_cake");
        loveCakeEnabled = builder.comment("Show hearts near the cake block")
                .define("loveCakeEnabled", true);
        loveCakeCakeBlock = builder.comment("Block id of the cake")
                .define("loveCakeCakeBlock", "minecraft:cake");
        loveCakeSoundIntervalSeconds = builder.comment("Time between two cake sounds, in seconds")
                .defineInRange("loveCakeSoundIntervalSeconds", 8, 0, 86400);
        builder.pop();

        // Guarding a cake
        builder.push("food_guard");
        foodGuardEnabled = builder.comment("Guard a cake someone bites")
                .define("foodGuardEnabled", true);
        foodGuardDetectRange = builder.comment("Range around the cake")
                .defineInRange("foodGuardDetectRange", 8.0, 0.0, 64.0);
        foodGuardSpeakIntervalSeconds = builder.comment("Time between two cake lines, in seconds")
                .defineInRange("foodGuardSpeakIntervalSeconds", 30, 0, 86400);
        foodGuardChaseTimeoutSeconds = builder.comment("How long she chases the biter, in seconds")
                .defineInRange("foodGuardChaseTimeoutSeconds", 10, 0, 86400);
        foodGuardHeartThreshold = builder.comment("A tamed maid guards only below this heart")
                .defineInRange("foodGuardHeartThreshold", 50, 0, 100);
        builder.pop();

        // Begging when the owner holds food
        builder.push("beg_food");
        begFoodEnabled = builder.comment("Beg when the owner holds food")
                .define("begFoodEnabled", true);
        // Detect 8 and stop 10. Begging starts within 8 and goes on until the owner is beyond 10,
        // leaving a 2-block band where neither edge applies.
        begFoodDetectRange = builder.comment("Owner range that starts begging")
                .defineInRange("begFoodDetectRange", 8.0, 0.0, 64.0);
        begFoodFollowStopRange = builder.comment("Owner range that ends begging")
                .defineInRange("begFoodFollowStopRange", 10.0, 0.0, 64.0);
        begFoodSpeakIntervalSeconds = builder.comment("Time between two begging lines, in seconds")
                .defineInRange("begFoodSpeakIntervalSeconds", 5, 0, 86400);
        begFoodCooldownSeconds = builder.comment("Cooldown of begging, in seconds")
                .defineInRange("begFoodCooldownSeconds", 30, 0, 86400);
        builder.pop();

        // Her bell
        builder.push("bell");
        bellBegEnabled = builder.comment("Beg for her stolen bell")
                .define("bellBegEnabled", true);
        // The same 8-and-10 pairing as food begging, but lines come every 8 s instead of 5.
        bellBegDetectRange = builder.comment("Range of a player holding her bell that starts begging")
                .defineInRange("bellBegDetectRange", 8.0, 0.0, 64.0);
        bellBegFollowStopRange = builder.comment("Range that ends begging")
                .defineInRange("bellBegFollowStopRange", 10.0, 0.0, 64.0);
        bellBegSpeakIntervalSeconds = builder.comment("Time between two begging lines, in seconds")
                .defineInRange("bellBegSpeakIntervalSeconds", 8, 0, 86400);
        bellBegCooldownSeconds = builder.comment("Cooldown of begging, in seconds")
                .defineInRange("bellBegCooldownSeconds", 30, 0, 86400);
        lostBellAnimEnabled = builder.comment("Play the lost bell animation when it is stolen")
                .define("lostBellAnimEnabled", true);
        lostBellAnimDurationSeconds = builder.comment("Length of the lost bell animation, in seconds")
                .defineInRange("lostBellAnimDurationSeconds", 5, 0, 86400);
        // Only below 30 does the saddest animation alone play, so heart of exactly 30 can still
        // get the others.
        lostBellAnimHeartThreshold = builder.comment("Heart below which only the saddest animation plays")
                .defineInRange("lostBellAnimHeartThreshold", 30, 0, 100);
        pullbackBellEnabled = builder.comment("Take a spare bell back by herself")
                .define("pullbackBellEnabled", true);
        pullbackBellAnimDurationSeconds = builder.comment("Length of the take back animation, in seconds")
                .defineInRange("pullbackBellAnimDurationSeconds", 3, 0, 86400);
        builder.pop();

        // Coming to sit with the owner
        builder.push("companion");
        companionEnabled = builder.comment("Walk to the owner and sit with them")
                .define("companionEnabled", true);
        // 0.002 per idle tick is on average one start every 500 ticks, 25 s at 20 ticks a second,
        // when the other conditions hold.
        companionTriggerProbability = builder.comment("Chance per idle tick, 0-1 (0 = off)")
                .defineInRange("companionTriggerProbability", 0.002, 0.0, 1.0);
        companionHeartThreshold = builder.comment("Heart above which she comes")
                .defineInRange("companionHeartThreshold", 60, 0, 100);
        companionDetectRange = builder.comment("Owner range that starts it")
                .defineInRange("companionDetectRange", 16.0, 0.0, 64.0);
        companionArriveRange = builder.comment("Distance at which she has arrived")
                .defineInRange("companionArriveRange", 2.0, 0.0, 16.0);
        // It starts within 16, she arrives at 2, and it ends once the owner is past 24. The owner
        // can step a few blocks beyond 16 without ending it.
        companionOwnerExitRange = builder.comment("Owner range that ends it")
                .defineInRange("companionOwnerExitRange", 24.0, 0.0, 128.0);
        // 2400 ticks is 120 s. Unlike most cooldowns here, it is counted in ticks.
        companionCooldownTicks = builder.comment("Cooldown in ticks")
                .defineInRange("companionCooldownTicks", 2400, 0, 1728000);
        companionSleepWithYouIntervalSeconds = builder.comment("Wait between sitting with and sleeping with the owner, in seconds")
                .defineInRange("companionSleepWithYouIntervalSeconds", 300, 0, 86400);
        companionFleeDistance = builder.comment("How far she runs when hit")
                .defineInRange("companionFleeDistance", 8.0, 0.0, 64.0);
        companionFleeCircleSeconds = builder.comment("How long she circles when hit, in seconds")
                .defineInRange("companionFleeCircleSeconds", 5, 0, 86400);
        builder.pop();

        // Sleeping next to the owner
        builder.push("sleep_with_you");
        sleepWithYouEnabled = builder.comment("Sleep next to the owner")
                .define("sleepWithYouEnabled", true);
        // Also 0.002 per tick, but by its description checked only while the owner sleeps.
        sleepWithYouTriggerProbability = builder.comment("Chance per tick while the owner sleeps, 0-1 (0 = off)")
                .defineInRange("sleepWithYouTriggerProbability", 0.002, 0.0, 1.0);
        sleepWithYouHeartThreshold = builder.comment("Heart above which she comes")
                .defineInRange("sleepWithYouHeartThreshold", 60, 0, 100);
        sleepWithYouDetectRange = builder.comment("Owner range that starts it")
                .defineInRange("sleepWithYouDetectRange", 16.0, 0.0, 64.0);
        sleepWithYouArriveRange = builder.comment("Distance at which she has arrived")
                .defineInRange("sleepWithYouArriveRange", 2.0, 0.0, 16.0);
        sleepWithYouOwnerExitRange = builder.comment("Owner range that ends it")
                .defineInRange("sleepWithYouOwnerExitRange", 24.0, 0.0, 128.0);
        sleepWithYouCooldownTicks = builder.comment("Cooldown in ticks")
                .defineInRange("sleepWithYouCooldownTicks", 2400, 0, 1728000);
        sleepWithYouHeartIntervalSeconds = builder.comment("Time between two heart gains, in seconds")
                .defineInRange("sleepWithYouHeartIntervalSeconds", 60, 0, 86400);
        // Sleep below 50 picks the sleepier poses, so sleep of exactly 50 picks the other set.
        sleepWithYouSleepBoundary = builder.comment("Sleep below which she picks the sleepier poses")
                .defineInRange("sleepWithYouSleepBoundary", 50, 0, 100);
        sleepWithYouFleeDistance = builder.comment("How far she runs when hit")
                .defineInRange("sleepWithYouFleeDistance", 8.0, 0.0, 64.0);
        sleepWithYouFleeCircleSeconds = builder.comment("How long she circles when hit, in seconds")
                .defineInRange("sleepWithYouFleeCircleSeconds", 5, 0, 86400);
        builder.pop();

        // Running from the owner at low heart
        builder.push("flee");
        fleeEnabled = builder.comment("Run from the owner at low heart")
                .define("fleeEnabled", true);
        // Strictly below 20 by its description, while the escape event uses at-or-below 10.
        fleeHeartThreshold = builder.comment("Heart below which she runs")
                .defineInRange("fleeHeartThreshold", 20, 0, 100);
        fleeDetectRange = builder.comment("Owner range that starts it")
                .defineInRange("fleeDetectRange", 8.0, 0.0, 64.0);
        fleeDistance = builder.comment("Base distance she runs")
                .defineInRange("fleeDistance", 8.0, 0.0, 64.0);
        fleeDistancePer10Heart = builder.comment("Extra distance per 10 heart below the threshold")
                .defineInRange("fleeDistancePer10Heart", 2.0, 0.0, 16.0);
        fleeScareDurationSeconds = builder.comment("Length of the scare effect, in seconds (0 = none)")
                .defineInRange("fleeScareDurationSeconds", 3, 0, 86400);
        fleeCooldownSeconds = builder.comment("Cooldown of running, in seconds")
                .defineInRange("fleeCooldownSeconds", 60, 0, 86400);
        builder.pop();

        // Running after repeated hits
        builder.push("escape_attack");
        escapeAttackEnabled = builder.comment("Run after repeated hits")
                .define("escapeAttackEnabled", true);
        escapeAttackHitWindowSeconds = builder.comment("Window in which hits are counted, in seconds")
                .defineInRange("escapeAttackHitWindowSeconds", 10, 0, 86400);
        // Hits above 3 within the 10 s window count, so the fourth hit inside 10 s is the first
        // that can trigger it, by the descriptions.
        escapeAttackHitCount = builder.comment("Hits above which she runs")
                .defineInRange("escapeAttackHitCount", 3, 0, 100);
        escapeAttackHeartThreshold = builder.comment("Heart below which she runs")
                .defineInRange("escapeAttackHeartThreshold", 30, 0, 100);
        escapeAttackFleeDistance = builder.comment("How far she runs from the owner")
                .defineInRange("escapeAttackFleeDistance", 16.0, 0.0, 64.0);
        escapeAttackCircleSeconds = builder.comment("How long she circles, in seconds")
                .defineInRange("escapeAttackCircleSeconds", 5, 0, 86400);
        escapeAttackCircleRadius = builder.comment("Radius of the circle")
                .defineInRange("escapeAttackCircleRadius", 2.0, 0.0, 16.0);
        escapeAttackCooldownSeconds = builder.comment("Cooldown of running, in seconds")
                .defineInRange("escapeAttackCooldownSeconds", 60, 0, 86400);
        builder.pop();

        // Pleading for a hung maid
        builder.push("mercy");
        mercyEnabled = builder.comment("Plead with the owner when another maid is hung")
                .define("mercyEnabled", true);
        // One range serves for both the distance to the hung maid and the distance to the owner.
        mercyDetectRange = builder.comment("Range to the hung maid and the owner")
                .defineInRange("mercyDetectRange", 16.0, 0.0, 64.0);
        mercyArriveRange = builder.comment("Distance at which she has arrived")
                .defineInRange("mercyArriveRange", 2.0, 0.0, 16.0);
        mercyDurationSeconds = builder.comment("Length of the plea, in seconds")
                .defineInRange("mercyDurationSeconds", 5, 0, 86400);
        // Default 1 heart per plea, with the 60 s cooldown below between pleas.
        mercyHeartCost = builder.comment("Heart she loses when pleading")
                .defineInRange("mercyHeartCost", 1, 0, 100);
        mercyCooldownSeconds = builder.comment("Cooldown of the plea, in seconds")
                .defineInRange("mercyCooldownSeconds", 60, 0, 86400);
        builder.pop();

        // Meat hook
        builder.push("hang");
        hangMaidEnabled = builder.comment("Allow hanging her on a meat hook")
                .define("hangMaidEnabled", true);
        hangSpeakIntervalSeconds = builder.comment("Time between two lines, in seconds")
                .defineInRange("hangSpeakIntervalSeconds", 10, 0, 86400);
        hangSoundIntervalSeconds = builder.comment("Time between two hurt sounds, in seconds")
                .defineInRange("hangSoundIntervalSeconds", 5, 0, 86400);
        hangPoisonDurationSeconds = builder.comment("Length of each poison, in seconds")
                .defineInRange("hangPoisonDurationSeconds", 3, 0, 86400);
        hangPoisonIntervalSeconds = builder.comment("Time between two poisons, in seconds")
                .defineInRange("hangPoisonIntervalSeconds", 10, 0, 86400);
        hangStruggleDurationSeconds = builder.comment("Length of the struggle when hit, in seconds")
                .defineInRange("hangStruggleDurationSeconds", 3, 0, 86400);
        // Bounded −2..2, default 0. hangTypeYOffset below has the same span but is a separate
        // value.
        hangMaidYOffset = builder.comment("Height offset under the hook")
                .defineInRange("hangMaidYOffset", 0.0, -2.0, 2.0);
        hangTypeEnabled = builder.comment("Allow hanging her by a lead")
                .define("hangTypeEnabled", true);
        hangTypeSpeakIntervalSeconds = builder.comment("Time between two lines, in seconds")
                .defineInRange("hangTypeSpeakIntervalSeconds", 15, 0, 86400);
        hangTypeSoundIntervalSeconds = builder.comment("Time between two hurt sounds, in seconds")
                .defineInRange("hangTypeSoundIntervalSeconds", 5, 0, 86400);
        hangTypeYOffset = builder.comment("Height offset under the hook")
                .defineInRange("hangTypeYOffset", 0.0, -2.0, 2.0);
        builder.pop();

        // Leash
        builder.push("leash");
        leashEnabled = builder.comment("Play the rope animation while leashed")
                .define("leashEnabled", true);
        leashSpeakIntervalSeconds = builder.comment("Time between two leashed lines, in seconds")
                .defineInRange("leashSpeakIntervalSeconds", 10, 0, 86400);
        // 0 disables the heart loss, by its description. Otherwise, with defaults, she loses heart
        // once every 60 s while leashed.
        leashHeartCostCooldownSeconds = builder.comment("Time between two heart losses while leashed, in seconds (0 = none)")
                .defineInRange("leashHeartCostCooldownSeconds", 60, 0, 86400);
        leashInteractionEnabled = builder.comment("Nearby maids worry about a leashed maid")
                .define("leashInteractionEnabled", true);
        leashInteractionCooldownSeconds = builder.comment("Cooldown of the worry, in seconds")
                .defineInRange("leashInteractionCooldownSeconds", 30, 0, 86400);
        leashInteractionDetectRange = builder.comment("Range of the worry")
                .defineInRange("leashInteractionDetectRange", 8.0, 0.0, 64.0);
        builder.pop();

        // Low health animations
        builder.push("low_health");
        lostEnabled = builder.comment("Play the lost animations at low health")
                .define("lostEnabled", true);
        // Lost applies below 40 percent health and raoming below 20 percent, so by default the
        // raoming band lies inside the lost band.
        lostHealthPercent = builder.comment("Health percent below which she is lost")
                .defineInRange("lostHealthPercent", 40, 0, 100);
        // Heart above 70 and heart below 30 pick the end animations. Heart from 30 to 70 falls
        // between them.
        lostHeartHighThreshold = builder.comment("Heart above which the happiest lost animations play")
                .defineInRange("lostHeartHighThreshold", 70, 0, 100);
        lostHeartLowThreshold = builder.comment("Heart below which the saddest lost animation plays")
                .defineInRange("lostHeartLowThreshold", 30, 0, 100);
        raomingEnabled = builder.comment("Play the raoming animations at very low health")
                .define("raomingEnabled", true);
        raomingHealthPercent = builder.comment("Health percent below which she raomings")
                .defineInRange("raomingHealthPercent", 20, 0, 100);
        raomingHeartHighThreshold = builder.comment("Heart above which the first raoming animation plays")
                .defineInRange("raomingHeartHighThreshold", 70, 0, 100);
        raomingHeartLowThreshold = builder.comment("Heart below which the last raoming animation plays")
                .defineInRange("raomingHeartLowThreshold", 30, 0, 100);
        builder.pop();

        // Weather animations
        builder.push("weather");
        shakeWaterFeatureEnabled = builder.comment("Shake off water in the rain")
                .define("shakeWaterFeatureEnabled", true);
        // Its range runs to 100.0 because it is in percent. The default 0.05 is one chance in 2000
        // per tick, on average once every 100 s before the cooldown.
        shakeWaterChance = builder.comment("Chance in percent per tick")
                .defineInRange("shakeWaterChance", 0.05, 0.0, 100.0);
        // 1200 ticks is 60 s at 20 ticks a second, as is the matching sohot cooldown below.
        shakeWaterCooldownTicks = builder.comment("Cooldown in ticks")
                .defineInRange("shakeWaterCooldownTicks", 1200, 0, 1728000);
        sohotFeatureEnabled = builder.comment("Fan herself in the heat")
                .define("sohotFeatureEnabled", true);
        sohotChance = builder.comment("Chance in percent per tick")
                .defineInRange("sohotChance", 0.05, 0.0, 100.0);
        sohotCooldownTicks = builder.comment("Cooldown in ticks")
                .defineInRange("sohotCooldownTicks", 1200, 0, 1728000);
        builder.pop();

        // Palm slap and tail twist
        builder.push("slap");
        slapFeatureEnabled = builder.comment("Slap when attacked with the palm")
                .define("slapFeatureEnabled", true);
        slapLeftFeatureEnabled = builder.comment("Slap when right-clicked with the palm")
                .define("slapLeftFeatureEnabled", true);
        wbhurtFeatureEnabled = builder.comment("Twist her tail while holding right-click with the palm")
                .define("wbhurtFeatureEnabled", true);
        // Double seconds with a 0.1 floor, so 1.5 is accepted and 0 is not.
        wbhurtSoundIntervalSeconds = builder.comment("Time between two hurt sounds")
                .defineInRange("wbhurtSoundIntervalSeconds", 1.5, 0.1, 60.0);
        wbhurtDamageIntervalSeconds = builder.comment("Time between two damages")
                .defineInRange("wbhurtDamageIntervalSeconds", 2.0, 0.1, 60.0);
        // Damage is a double bounded 0–100, so fractional damage such as 0.5 is accepted.
        wbhurtDamageAmount = builder.comment("Damage per hit")
                .defineInRange("wbhurtDamageAmount", 1.0, 0.0, 100.0);
        wbhurtSpeechCooldownSeconds = builder.comment("Time between two lines, in seconds")
                .defineInRange("wbhurtSpeechCooldownSeconds", 3, 0, 86400);
        // 0 picks at random and 1–8 choose a fixed sound, one more choice than the ear pull's 1–7.
        wbhurtSoundIndex = builder.comment("Hurt sound 1-8, or 0 for a random one")
                .defineInRange("wbhurtSoundIndex", 0, 0, 8);
        builder.pop();

        // Comb grooming and brush requests
        builder.push("hair_brush");
        hairBrushEnabled = builder.comment("Allow grooming her with the comb")
                .define("hairBrushEnabled", true);
        hairBrushExitRange = builder.comment("Owner range that ends grooming")
                .defineInRange("hairBrushExitRange", 16.0, 0.0, 64.0);
        // The minimum of 1 means at least one stroke is always needed. The default is 5 strokes on
        // the same part.
        hairBrushHappyCount = builder.comment("Strokes on a part before a happy animation")
                .defineInRange("hairBrushHappyCount", 5, 1, 100);
        brushRequestEnabled = builder.comment("She asks to be groomed")
                .define("brushRequestEnabled", true);
        // 0.05 per 5 s check is on average one request per 20 checks, 100 s, cooldown permitting.
        brushRequestProbability = builder.comment("Chance to ask for grooming, checked every 5 s, 0-1 (0 = off)")
                .defineInRange("brushRequestProbability", 0.05, 0.0, 1.0);
        brushRequestRange = builder.comment("Owner range of the request")
                .defineInRange("brushRequestRange", 8.0, 0.0, 64.0);
        brushRequestCooldownSeconds = builder.comment("Cooldown of the request, in seconds")
                .defineInRange("brushRequestCooldownSeconds", 300, 0, 86400);
        builder.pop();

        // Eating together
        builder.push("eat_together");
        eatTogetherEnabled = builder.comment("Eat together when the owner says so in chat")
                .define("eatTogetherEnabled", true);
        eatTogetherRange = builder.comment("Range of maids, chairs and tables")
                .defineInRange("eatTogetherRange", 16.0, 0.0, 64.0);
        // A sitting distance of 1.5 within 0–8, much shorter than the 16 search range above.
        eatTogetherChairSitRange = builder.comment("Distance at which she sits on a chair")
                .defineInRange("eatTogetherChairSitRange", 1.5, 0.0, 8.0);
        eatTogetherFleeRange = builder.comment("How far a refusing maid runs")
                .defineInRange("eatTogetherFleeRange", 10.0, 0.0, 64.0);
        // Scales in 0.1–4.0 multiply the screen size. By its description they also size the brush
        // request screen, so a change affects both screens.
        eatTogetherInvitePanelWidthScale = builder.comment("Width scale of the invite and brush request screens")
                .defineInRange("eatTogetherInvitePanelWidthScale", 1.0, 0.1, 4.0);
        eatTogetherInvitePanelHeightScale = builder.comment("Height scale of those screens")
                .defineInRange("eatTogetherInvitePanelHeightScale", 1.0, 0.1, 4.0);
        eatTogetherInvitePreviewScale = builder.comment("Scale of the maid preview box")
                .defineInRange("eatTogetherInvitePreviewScale", 1.0, 0.1, 4.0);
        // Preview entity size 1–300, default 70, separate from the preview box scale above it.
        eatTogetherInviteEntitySize = builder.comment("Size of the maid in the preview")
                .defineInRange("eatTogetherInviteEntitySize", 70.0, 1.0, 300.0);
        eatTogetherInviteTextOffsetX = builder.comment("Text offset X")
                .defineInRange("eatTogetherInviteTextOffsetX", 0, -500, 500);
        eatTogetherInviteTextOffsetY = builder.comment("Text offset Y")
                .defineInRange("eatTogetherInviteTextOffsetY", 0, -500, 500);
        eatTogetherInviteButtonOffsetX = builder.comment("Button offset X")
                .defineInRange("eatTogetherInviteButtonOffsetX", 0, -500, 500);
        eatTogetherInviteButtonOffsetY = builder.comment("Button offset Y")
                .defineInRange("eatTogetherInviteButtonOffsetY", 0, -500, 500);
        builder.pop();

        // Holding hands
        builder.push("hold_hand");
        holdHandEnabled = builder.comment("Allow holding her hand")
                .define("holdHandEnabled", true);
        holdHandHeartCooldownSeconds = builder.comment("Cooldown of the heart gain, in seconds")
                .defineInRange("holdHandHeartCooldownSeconds", 30, 0, 86400);
        builder.pop();

        // Silence stick
        builder.push("silence_stick");
        silencesStickEnabled = builder.comment("Hitting her with the silence stick mutes her")
                .define("silencesStickEnabled", true);
        // 40 ticks is 2 s. By its description, sounds that began within this window are stopped.
        silencesStickInterruptWindowTicks = builder.comment("Sounds this recent are stopped, in ticks")
                .defineInRange("silencesStickInterruptWindowTicks", 40, 0, 1728000);
        // In seconds, unlike the tick window just above. The default is 30 s of silence.
        silencesStickSilenceSeconds = builder.comment("How long she stays silent, in seconds")
                .defineInRange("silencesStickSilenceSeconds", 30, 0, 86400);
        builder.pop();

        // Expressions and pose reactions
        builder.push("expressions");
        moreExpressionEnabled = builder.comment("Show sad expressions at low heart")
                .define("moreExpressionEnabled", true);
        moreExpressionDurationSeconds = builder.comment("Length of an expression, in seconds")
                .defineInRange("moreExpressionDurationSeconds", 5, 0, 86400);
        moreExpressionCooldownSeconds = builder.comment("Cooldown of expressions, in seconds")
                .defineInRange("moreExpressionCooldownSeconds", 60, 0, 86400);
        afraidWeaponEnabled = builder.comment("Shield herself from a player holding a weapon")
                .define("afraidWeaponEnabled", true);
        afraidWeaponWatchSeconds = builder.comment("Time the weapon must be held, in seconds")
                .defineInRange("afraidWeaponWatchSeconds", 3, 0, 86400);
        afraidWeaponDurationSeconds = builder.comment("Length of the reaction, in seconds")
                .defineInRange("afraidWeaponDurationSeconds", 5, 0, 86400);
        afraidWeaponCooldownSeconds = builder.comment("Cooldown of the reaction, in seconds")
                .defineInRange("afraidWeaponCooldownSeconds", 60, 0, 86400);
        laowuPoseEnabled = builder.comment("Freeze in a pose when hit")
                .define("laowuPoseEnabled", true);
        laowuPoseDurationSeconds = builder.comment("Length of the pose, in seconds")
                .defineInRange("laowuPoseDurationSeconds", 5, 0, 86400);
        // Heart window 30–70. As with the other min/max pairs, the spec does not keep min under
        // max.
        laowuPoseHeartMin = builder.comment("Lowest heart for the pose")
                .defineInRange("laowuPoseHeartMin", 30, 0, 100);
        laowuPoseHeartMax = builder.comment("Highest heart for the pose")
                .defineInRange("laowuPoseHeartMax", 70, 0, 100);
        cutdownEventEnabled = builder.comment("Allow the shears cut-down toggle")
                .define("cutdownEventEnabled", true);
        cutdownSoundIntervalSeconds = builder.comment("Time between two hurt sounds, in seconds")
                .defineInRange("cutdownSoundIntervalSeconds", 3, 0, 86400);
        interruptSleepEnabled = builder.comment("React when woken up")
                .define("interruptSleepEnabled", true);
        interruptSleepRopeDurationSeconds = builder.comment("Length of the wake-up animation, in seconds")
                .defineInRange("interruptSleepRopeDurationSeconds", 3, 0, 86400);
        builder.pop();

        // Night raid gift
        builder.push("gift");
        // Default 300 s between night raid gifts.
        giftEventCooldownSeconds = builder.comment("Cooldown of the gift, in seconds")
                .defineInRange("giftEventCooldownSeconds", 300, 0, 86400);
        builder.pop();

        // Wine-fox fur bed
        builder.push("wine_fox_fur_bed");
        winefoxfurBedSleepEnabled = builder.comment("Maids sleep on the fur bed")
                .define("winefoxfurBedSleepEnabled", true);
        // Signed and bounded −100..100 like the heart deltas.
        winefoxfurBedFavorDelta = builder.comment("Favorability change while sleeping on it")
                .defineInRange("winefoxfurBedFavorDelta", 1, -100, 100);
        // Minutes, capped at 1440. The default 5 equals 300 s.
        winefoxfurBedFavorCooldownMinutes = builder.comment("Cooldown of the favorability change in minutes")
                .defineInRange("winefoxfurBedFavorCooldownMinutes", 5, 0, 1440);
        winefoxfurBedMoodDamageEnabled = builder.comment("Damage a sad maid on the bed")
                .define("winefoxfurBedMoodDamageEnabled", true);
        // With defaults she takes 1 damage every 30 s while heart is below 30.
        winefoxfurBedMoodDamageThreshold = builder.comment("Heart below which she is hurt")
                .defineInRange("winefoxfurBedMoodDamageThreshold", 30, 0, 100);
        winefoxfurBedMoodDamageAmount = builder.comment("Damage per hit")
                .defineInRange("winefoxfurBedMoodDamageAmount", 1, 0, 100);
        winefoxfurBedMoodDamageIntervalSeconds = builder.comment("Time between two hits, in seconds")
                .defineInRange("winefoxfurBedMoodDamageIntervalSeconds", 30, 0, 86400);
        // The last pop closes the final section. Every push in this constructor has a matching
        // pop, so build() sees a balanced tree of tables.
        builder.pop();
    }
}
