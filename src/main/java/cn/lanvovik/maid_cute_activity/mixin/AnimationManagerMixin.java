/*
 * Takes over how a maid's model animations are chosen on the client by hooking into
 * AnimationManager's predicate methods, keyed by the maid's integer animationId. The predicateMisc
 * hook plays this mod's animation for a recognised id until that id's time limit runs out, then
 * resets the id to 0 and lets the original logic run. The predicateParallel hooks each claim one
 * named parallel channel and drive an overlay on it, such as scare, pullwb, circlewb, expressions
 * or the rope. predicateMain is handled in two steps within one call: a HEAD injection caches the
 * event, then a redirect of getPredicate reads that cache to veto base actions like idle or walk
 * while a custom id is active. The predicateUse hook stops one main-hand use animation during the
 * slap ids.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.AfraidWeaponAnimClient;
import cn.lanvovik.maid_cute_activity.AnimBookData;
import cn.lanvovik.maid_cute_activity.BrushAnimClient;
import cn.lanvovik.maid_cute_activity.BrushRequestAnimClient;
import cn.lanvovik.maid_cute_activity.ChokeAnimClient;
import cn.lanvovik.maid_cute_activity.CirclewbAnimClient;
import cn.lanvovik.maid_cute_activity.EtailAnimClient;
import cn.lanvovik.maid_cute_activity.FlattenAnimClient;
import cn.lanvovik.maid_cute_activity.GiftAnimClient;
import cn.lanvovik.maid_cute_activity.HangByHookAnimClient;
import cn.lanvovik.maid_cute_activity.HangTypeAnimClient;
import cn.lanvovik.maid_cute_activity.HeadPatOtherAnimClient;
import cn.lanvovik.maid_cute_activity.HoldHandAnimClient;
import cn.lanvovik.maid_cute_activity.HugAnimClient;
import cn.lanvovik.maid_cute_activity.JijijiAnimClient;
import cn.lanvovik.maid_cute_activity.KunAnimClient;
import cn.lanvovik.maid_cute_activity.LaowuPoseAnimClient;
import cn.lanvovik.maid_cute_activity.LeashGameLostParallelClient;
import cn.lanvovik.maid_cute_activity.LostAnimClient;
import cn.lanvovik.maid_cute_activity.LostBellAnimClient;
import cn.lanvovik.maid_cute_activity.MercyAnimClient;
import cn.lanvovik.maid_cute_activity.MoreAnimeClient;
import cn.lanvovik.maid_cute_activity.MoreExpressionAnimClient;
import cn.lanvovik.maid_cute_activity.NightRaidAnimClient;
import cn.lanvovik.maid_cute_activity.PainfulBegAnimClient;
import cn.lanvovik.maid_cute_activity.PetHeadAnimClient;
import cn.lanvovik.maid_cute_activity.PetReactionAnimClient;
import cn.lanvovik.maid_cute_activity.PullbackBellAnimClient;
import cn.lanvovik.maid_cute_activity.PullearAnimClient;
import cn.lanvovik.maid_cute_activity.PullwbAnimClient;
import cn.lanvovik.maid_cute_activity.RaomingAnimClient;
import cn.lanvovik.maid_cute_activity.RestWithYouAnimClient;
import cn.lanvovik.maid_cute_activity.RopeAnimClient;
import cn.lanvovik.maid_cute_activity.ScareAnimClient;
import cn.lanvovik.maid_cute_activity.ShakeWaterAnimClient;
import cn.lanvovik.maid_cute_activity.SitWithYouAnimClient;
import cn.lanvovik.maid_cute_activity.SlapAnimClient;
import cn.lanvovik.maid_cute_activity.SlapLeftAnimClient;
import cn.lanvovik.maid_cute_activity.SleepWithYouAnimClient;
import cn.lanvovik.maid_cute_activity.SneakAnimClient;
import cn.lanvovik.maid_cute_activity.SohotAnimClient;
import cn.lanvovik.maid_cute_activity.StruggleAnimClient;
import cn.lanvovik.maid_cute_activity.TailPullInteractionAnimClient;
import cn.lanvovik.maid_cute_activity.WbhurtAnimClient;
import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationManager;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationState;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition.ConditionManager;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition.ConditionalUse;
import com.github.tartaricacid.touhoulittlemaid.client.entity.GeckoMaidEntity;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.PlayState;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType.EDefaultLoopTypes;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;

import java.util.function.BiPredicate;

import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnimationManager.class, remap = false)
public abstract class AnimationManagerMixin {
    /**
     * These are the animationId values this mixin reacts to. Several checks test ranges rather
     * than single values: SLEEPWITHYOU1..8 is 144–151 and BRUSH0..BRUSHEARHAPPY is 201–208. Those
     * ids must stay contiguous, and any new id placed inside either range is picked up by the
     * range checks.
     */
    private static final int PET_HEAD_ANIM_ID = 105;
    private static final int HUG_ANIM_ID = 106;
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

    /**
     * USE_MAINHAND and SELF_RELIANCE_PANIC are only taken over in predicateMisc. FUMOWB, together
     * with ZHAOJI and HAIQI, also limits predicateMain to walk and sit, and each of the three has
     * its own helper in TailPullInteractionAnimClient.
     */
    private static final int USE_MAINHAND_ANIM_ID = 123;
    private static final int SELF_RELIANCE_PANIC_ANIM_ID = 124;
    private static final int FUMOWB_ANIM_ID = 125;
    private static final int ZHAOJI_ANIM_ID = 134;
    private static final int HAIQI_ANIM_ID = 135;
    /**
     * LAOWU_POSE blocks every base action in predicateMain, suppresses the pullwb overlay on
     * parallel6, and is one of the ids that keeps the rope off parallel4.
     */
    private static final int LAOWU_POSE_ANIM_ID = 136;
    // NOTE: GOHEI_DANCE_ANIM_ID (137) 为手持御币舞蹈animationId
    private static final int GOHEI_DANCE_ANIM_ID = 137;
    /**
     * JIJIJI leaves only the sit action available in predicateMain, and loops its own clip in
     * predicateMisc with a 24 h limit.
     */
    private static final int JIJIJI_ANIM_ID = 138;
    /**
     * FLATTEN blocks every base predicateMain action. Unlike LAOWU_POSE, it does not appear in the
     * parallel6 blocking list.
     */
    private static final int FLATTEN_ANIM_ID = 139;
    // NOTE: PULLEAR_ANIM_ID (141) 为拉耳朵animationId
    private static final int PULLEAR_ANIM_ID = 141;
    // NOTE: RESTWITHYOU_ANIM_ID (142) 为陪你休息animationId
    private static final int RESTWITHYOU_ANIM_ID = 142;
    // NOTE: SITWITHYOU_ANIM_ID (143) 为陪你坐坐animationId
    private static final int SITWITHYOU_ANIM_ID = 143;
    // NOTE: SLEEPWITHYOU1-8_ANIM_ID (144-151) 为陪你睡觉animationId
    private static final int SLEEPWITHYOU1_ANIM_ID = 144;
    
    /**
     * SLEEPWITHYOU2 to SLEEPWITHYOU8 continue the 144–151 block. predicateMisc picks the clip name
     * per id, while the time limit, the parallel6 block and predicateMain all treat the block as
     * one range.
     */
    private static final int SLEEPWITHYOU2_ANIM_ID = 145;
    
    private static final int SLEEPWITHYOU3_ANIM_ID = 146;
    
    private static final int SLEEPWITHYOU4_ANIM_ID = 147;
    
    private static final int SLEEPWITHYOU5_ANIM_ID = 148;
    
    private static final int SLEEPWITHYOU6_ANIM_ID = 149;
    
    private static final int SLEEPWITHYOU7_ANIM_ID = 150;
    
    /**
     * SLEEPWITHYOU8 is the upper bound used by the 144–151 range checks. A ninth sleep id above
     * 151 would fall outside those checks unless the bounds move with it.
     */
    private static final int SLEEPWITHYOU8_ANIM_ID = 151;
    
    // NOTE: HANG_BY_HOOK_ANIM_ID (152) 为勾拉动画animationId
    private static final int HANG_BY_HOOK_ANIM_ID = 152;
    
    // NOTE: STRUGGLE_ANIM_ID (153) 为挣扎动画animationId
    private static final int STRUGGLE_ANIM_ID = 153;
    
    // NOTE: MERCY_ANIM_ID (154) 为求饶动画animationId
    private static final int MERCY_ANIM_ID = 154;
    
    // NOTE: HANG_TYPE_ANIM_ID (155) 为勾打动画animationId
    private static final int HANG_TYPE_ANIM_ID = 155;
    
    // NOTE: LEASH_GAME_LOST_ANIM_ID (156) 为绳索迷路动画animationId
    private static final int LEASH_GAME_LOST_ANIM_ID = 156;
    
    // NOTE: LOST1-4_ANIM_ID (158-161) 为迷路动画animationId
    private static final int LOST1_ANIM_ID = 158;
    
    /**
     * LOST2 to LOST4 share one time limit and one predicateMain rule with LOST1. In predicateMisc,
     * the clip name lostN is picked from the id by a nested conditional.
     */
    private static final int LOST2_ANIM_ID = 159;
    
    private static final int LOST3_ANIM_ID = 160;
    
    private static final int LOST4_ANIM_ID = 161;
    
    // NOTE: RAOMING1_ANIM_ID (162) 为漫无目的动画animationId
    private static final int RAOMING1_ANIM_ID = 162;
    
    // NOTE: RAOMING2_ANIM_ID (163) 为漫无目的动画animationId
    private static final int RAOMING2_ANIM_ID = 163;
    
    // NOTE: RAOMING3_ANIM_ID (164) 为漫无目的动画animationId
    private static final int RAOMING3_ANIM_ID = 164;
    
    // NOTE: PAINFULBEG_ANIM_ID (166) 为摇尾乞食动画animationId
    private static final int PAINFULBEG_ANIM_ID = 166;
    
    // NOTE: LOSTBELL1-6_ANIM_ID (167-172) 为 lostbell 动画animationId
    private static final int LOSTBELL1_ANIM_ID = 167;
    
    /**
     * The LOSTBELL ids 167–172 are matched by explicit comparisons, not a range. LOSTBELL3 has its
     * own predicateMain branch that blocks every action, and that branch is placed ahead of the
     * shared walk/sit rule for the group.
     */
    private static final int LOSTBELL2_ANIM_ID = 168;
    
    private static final int LOSTBELL3_ANIM_ID = 169;
    private static final int LOSTBELL4_ANIM_ID = 170;
    private static final int LOSTBELL5_ANIM_ID = 171;
    
    private static final int LOSTBELL6_ANIM_ID = 172;
    
    // NOTE: PULLBACKBELL_ANIM_ID (173) 为 pullbackbell 动画animationId
    private static final int PULLBACKBELL_ANIM_ID = 173;
    
    // NOTE: INTERRUPT_SLEEP_ROPE_ANIM_ID (174) 为睡眠中断后的绳索动画
    private static final int INTERRUPT_SLEEP_ROPE_ANIM_ID = 174;
    
    // NOTE: PETREACTION_ANIM_ID (177) 为Pet Reaction animationId
    private static final int PETREACTION_ANIM_ID = 177;
    
    // NOTE: PETREACTION_HOLD_ANIM_ID (178) 为Pet Reaction持续animationId
    private static final int PETREACTION_HOLD_ANIM_ID = 178;
    // NOTE: HEADPATOTHER_ANIM_ID (179) 为摸头动画animationId
    private static final int HEADPATOTHER_ANIM_ID = 179;
    
    // NOTE: SHAKEWATER_ANIM_ID (189) 为甩水动画animationId
    private static final int SHAKEWATER_ANIM_ID = 189;
    // NOTE: SOHOT_ANIM_ID (190) 为好烫动画animationId
    private static final int SOHOT_ANIM_ID = 190;
    // NOTE: SLAP1_ANIM_ID (191) 和 SLAP2_ANIM_ID (192) 为挨揍动画animationId(右侧)
    private static final int SLAP1_ANIM_ID = 191;
    /**
     * SLAP2 and the two left-side ids below map to separate clip names. All four share the 24 h
     * limit, the parallel7 suppression, the walk/sit/swim allowance in predicateMain, and the
     * predicateUse check for the gohei dance.
     */
    private static final int SLAP2_ANIM_ID = 192;
    // NOTE: SLAPLEFT1_ANIM_ID (193) 和 SLAPLEFT2_ANIM_ID (194) 为挨揍动画animationId(左侧)
    private static final int SLAPLEFT1_ANIM_ID = 193;
    private static final int SLAPLEFT2_ANIM_ID = 194;
    // NOTE: WBHURT_ANIM_ID (195) 为 wbhurt 动画animationId
    private static final int WBHURT_ANIM_ID = 195;
    // NOTE: BRUSH0-4_ANIM_ID (201-205) 为梳毛动画序列animationId
    private static final int BRUSH0_ANIM_ID = 201;
    /**
     * BRUSH1 to BRUSHEARHAPPY fill 202–208 with no gap, which the BRUSH0..BRUSHEARHAPPY range
     * checks rely on. Of these ids only BRUSH0 loops; the others play once.
     */
    private static final int BRUSH1_ANIM_ID = 202;
    private static final int BRUSH2_ANIM_ID = 203;
    private static final int BRUSH3_ANIM_ID = 204;
    private static final int BRUSH4_ANIM_ID = 205;
    private static final int BRUSHHAIRHAPPY_ANIM_ID = 206;
    private static final int BRUSHTAILHAPPY_ANIM_ID = 207;
    private static final int BRUSHEARHAPPY_ANIM_ID = 208;
    // NOTE: HOLDHAND_LEFT_ANIM_ID (209) 和 HOLDHAND_RIGHT_ANIM_ID (210) 为牵手动画animationId
    private static final int HOLDHAND_LEFT_ANIM_ID = 209;
    /**
     * HOLDHAND_RIGHT uses the same injection helper as the left id but a different clip name.
     * During either id, predicateMain lets only walk through.
     */
    private static final int HOLDHAND_RIGHT_ANIM_ID = 210;
    /**
     * NIGHTRAID (211) and NIGHTRAID2 (215) are not adjacent, so they are always compared one by
     * one. The ids 212–214 between them belong to the brush request group.
     */
    private static final int NIGHTRAID_ANIM_ID = 211;
    private static final int NIGHTRAID2_ANIM_ID = 215;

    // NOTE: BEGFORBRUSH1/2_ANIM_ID (212/213) & BRUSHFAIL_ANIM_ID (214) 为求梳请求与结果展示动画animationId
    private static final int BEGFORBRUSH1_ANIM_ID = 212;
    /**
     * BEGFORBRUSH2 and BRUSHFAIL share BrushRequestAnimClient with BEGFORBRUSH1. They also fall
     * under the brush time limit even though they lie outside the 201–208 range.
     */
    private static final int BEGFORBRUSH2_ANIM_ID = 213;
    private static final int BRUSHFAIL_ANIM_ID = 214;

    // NOTE: GIFT_ANIM_ID (216) 为呈递礼物animationId
    private static final int GIFT_ANIM_ID = 216;

    private static final int MAIDSIT_ANIM_ID = 102;

    // 各动画最大持续时间(ms)
    private static final long CUSTOM_ANIM_MAX_DURATION_MS = 10_000;
    /**
     * The limits are in milliseconds and are compared against System.currentTimeMillis() minus
     * animationRecordTime. KUN gets 35,000 ms. PET_HEAD and HUG have no branch in the limit chain,
     * so they fall back to the 10,000 ms CUSTOM_ANIM_MAX_DURATION_MS declared just above.
     */
    private static final long KUN_ANIM_MAX_DURATION_MS = 35_000;
    /**
     * The time-limit chain applies this 60 s limit to HUNGER (110) as well as to SLEEP_REQUEST.
     */
    private static final long SLEEP_REQUEST_ANIM_MAX_DURATION_MS = 60_000;
    private static final long TASTE_TAIL_ANIM_MAX_DURATION_MS = 10_000;
    private static final long EAT_TAIL_ANIM_MAX_DURATION_MS = 60_000;
    private static final long ETAIL_ANIM_MAX_DURATION_MS = 20_000;
    /**
     * THUNDER_COMFORT (115) has no limit of its own and reuses SAD's 60 s.
     */
    private static final long SAD_ANIM_MAX_DURATION_MS = 60_000;
    /**
     * 86_400_000 is 24 × 60 × 60 × 1000 ms. Ids with this limit stay taken over for up to a day
     * unless animationId is changed first.
     */
    private static final long CHOKE_ANIM_MAX_DURATION_MS = 86_400_000; // 24h
    private static final long CLEANWB_ANIM_MAX_DURATION_MS = 20_000;
    private static final long SNEAK_ANIM_MAX_DURATION_MS = 86_400_000; // 24h
    private static final long USE_MAINHAND_ANIM_MAX_DURATION_MS = 10_000;
    private static final long SELF_RELIANCE_PANIC_ANIM_MAX_DURATION_MS = 60_000; // 自力更生恐慌动画（60秒）
    private static final long FUMOWB_ANIM_MAX_DURATION_MS = 15_000;
    private static final long ZHAOJI_ANIM_MAX_DURATION_MS = 15_000;
    /**
     * HAIQI has the shortest limit. For example, if the animation was recorded 6,000 ms ago,
     * duration is 6000, which exceeds 5000, so animationId is reset to 0 on that frame.
     */
    private static final long HAIQI_ANIM_MAX_DURATION_MS = 5_000;
    private static final long LAOWU_POSE_ANIM_MAX_DURATION_MS = 86_400_000; // 24h
    private static final long GOHEI_DANCE_ANIM_MAX_DURATION_MS = 60_000; // 手持御币舞蹈动画（60秒）
    private static final long JIJIJI_ANIM_MAX_DURATION_MS = 86_400_000; // 24h
    private static final long FLATTEN_ANIM_MAX_DURATION_MS = 86_400_000; // 24h
    private static final long PULLEAR_ANIM_MAX_DURATION_MS = 86_400_000; // 拉耳朵，24h
    private static final long RESTWITHYOU_ANIM_MAX_DURATION_MS = 86_400_000; // 陪你休息，24h
    private static final long SITWITHYOU_ANIM_MAX_DURATION_MS = 86_400_000; // 陪你坐坐，24h
    private static final long SLEEPWITHYOU_ANIM_MAX_DURATION_MS = 86_400_000; // 陪你睡觉，24h
    /**
     * The time-limit chain also applies this hook limit to both hold-hand ids, since they have no
     * constant of their own.
     */
    private static final long HANG_BY_HOOK_ANIM_MAX_DURATION_MS = 86_400_000; // 勾拉动画，24h
    private static final long STRUGGLE_ANIM_MAX_DURATION_MS = 86_400_000; // 挣扎动画，24h
    private static final long MERCY_ANIM_MAX_DURATION_MS = 86_400_000; // 求饶动画，24h
    private static final long HANG_TYPE_ANIM_MAX_DURATION_MS = 86_400_000; // 勾打动画，24h
    private static final long LEASH_GAME_LOST_ANIM_MAX_DURATION_MS = 86_400_000; // 绳索迷路动画，24h
    private static final long LOST_ANIM_MAX_DURATION_MS = 86_400_000; // 迷路动画，24h
    private static final long RAOMING_ANIM_MAX_DURATION_MS = 86_400_000; // 漫无目的动画，24h
    private static final long PAINFULBEG_ANIM_MAX_DURATION_MS = 86_400_000; // 摇尾乞食动画，24h
    private static final long LOSTBELL_ANIM_MAX_DURATION_MS = 86_400_000; // lostbell 动画，24h
    private static final long PULLBACKBELL_ANIM_MAX_DURATION_MS = 86_400_000; // pullbackbell 动画，24h
    private static final long INTERRUPT_SLEEP_ROPE_ANIM_MAX_DURATION_MS = 86_400_000; // 睡眠中断绳索，24h
    private static final long PETREACTION_ANIM_MAX_DURATION_MS = 86_400_000; // 24h
    private static final long HEADPATOTHER_ANIM_MAX_DURATION_MS = 86_400_000;
    private static final long SHAKEWATER_ANIM_MAX_DURATION_MS = 86_400_000; // 甩水动画（24h）
    private static final long SOHOT_ANIM_MAX_DURATION_MS = 86_400_000; // 好烫动画（24h）
    private static final long SLAP_ANIM_MAX_DURATION_MS = 86_400_000; // 挨揍动画（24h）
    /**
     * The brush limit declared below covers 201–208, and the chain also applies it to NIGHTRAID,
     * NIGHTRAID2, GIFT and the three brush request ids.
     */
    private static final long WBHURT_ANIM_MAX_DURATION_MS = 86_400_000; // wbhurt 动画（24h）
    // NOTE: 梳毛动画序列最大持续时间（24h）
    private static final long BRUSH_ANIM_MAX_DURATION_MS = 86_400_000;

    // 每次 predicateMain 调用时缓存主事件，供 @Redirect predicateMain 使用
    @Unique
    private AnimationEvent<GeckoMaidEntity<?>> maidActivity$currentPredicateMainEvent;

    /**
     * Runs at the head of predicateMisc for every call. It returns CONTINUE after setting a clip
     * for a taken-over id, and STOP for excluded entities carrying one of this mod's ids. It sets
     * nothing, so the original runs, when the maid is not an EntityMaid, the id is unhandled or
     * has just expired, a dead maid's id is in the hand-back list, or the leash-lost id coincides
     * with begging.
     */
    @Inject(method = "predicateMisc", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidActivity$injectCustomAnims(AnimationEvent<GeckoMaidEntity<?>> event, CallbackInfoReturnable<PlayState> cir) {
        // getMaid yields an IMaid, but only EntityMaid carries animationId, shouldReset and
        // animationRecordTime. Any other implementation therefore leaves predicateMisc untouched.
        IMaid maid = event.getAnimatableEntity().getMaid();

        if (maid instanceof EntityMaid entityMaid) {
            // 动画书排除的实体：停止本mod的自定义动画
            if (AnimBookData.isCustomAnimation(entityMaid.animationId) && AnimBookData.isExcluded(entityMaid)) {
                // STOP cancels the original predicateMisc, so while a custom id is set an excluded
                // entity gets neither this mod's clip nor the base misc animation on this
                // controller.
                cir.setReturnValue(PlayState.STOP);
                return;
            }
            // 已死亡时，choke 与下列动画都交还原版处理
            if (entityMaid.animationId == CHOKE_ANIM_ID && !entityMaid.isAlive()) {
                // 死亡的 choke：不接管
            } else if (entityMaid.animationId != FUMOWB_ANIM_ID
                    && entityMaid.animationId != ZHAOJI_ANIM_ID
                    && entityMaid.animationId != HAIQI_ANIM_ID
                    && entityMaid.animationId != GOHEI_DANCE_ANIM_ID
                    && entityMaid.animationId != JIJIJI_ANIM_ID
                    && entityMaid.animationId != LAOWU_POSE_ANIM_ID
                    && entityMaid.animationId != FLATTEN_ANIM_ID

                    && entityMaid.animationId != PULLEAR_ANIM_ID
                    && entityMaid.animationId != RESTWITHYOU_ANIM_ID
                    && entityMaid.animationId != SITWITHYOU_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU1_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU2_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU3_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU4_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU5_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU6_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU7_ANIM_ID
                    && entityMaid.animationId != SLEEPWITHYOU8_ANIM_ID
                    && entityMaid.animationId != HANG_BY_HOOK_ANIM_ID
                    && entityMaid.animationId != STRUGGLE_ANIM_ID
                    && entityMaid.animationId != MERCY_ANIM_ID
                    && entityMaid.animationId != HANG_TYPE_ANIM_ID
                    && entityMaid.animationId != LEASH_GAME_LOST_ANIM_ID
                    && entityMaid.animationId != LOST1_ANIM_ID
                    && entityMaid.animationId != LOST2_ANIM_ID
                    && entityMaid.animationId != LOST3_ANIM_ID
                    && entityMaid.animationId != LOST4_ANIM_ID
                    && entityMaid.animationId != RAOMING1_ANIM_ID
                    && entityMaid.animationId != RAOMING2_ANIM_ID
                    && entityMaid.animationId != RAOMING3_ANIM_ID
                    && entityMaid.animationId != PAINFULBEG_ANIM_ID
                    && entityMaid.animationId != LOSTBELL1_ANIM_ID
                    && entityMaid.animationId != LOSTBELL2_ANIM_ID
                    && entityMaid.animationId != LOSTBELL3_ANIM_ID
                    && entityMaid.animationId != LOSTBELL4_ANIM_ID
                    && entityMaid.animationId != LOSTBELL5_ANIM_ID
                    && entityMaid.animationId != LOSTBELL6_ANIM_ID
                    && entityMaid.animationId != PULLBACKBELL_ANIM_ID
                    && entityMaid.animationId != INTERRUPT_SLEEP_ROPE_ANIM_ID // rope
                    && entityMaid.animationId != PETREACTION_ANIM_ID
                    && entityMaid.animationId != PETREACTION_HOLD_ANIM_ID
                    && entityMaid.animationId != HEADPATOTHER_ANIM_ID
                    && entityMaid.animationId != SHAKEWATER_ANIM_ID
                    && entityMaid.animationId != SOHOT_ANIM_ID
                    && entityMaid.animationId != SLAP1_ANIM_ID // slap1 右侧
                    && entityMaid.animationId != SLAP2_ANIM_ID // slap2 右侧
                    && entityMaid.animationId != SLAPLEFT1_ANIM_ID // slapLeft1 左侧
                    && entityMaid.animationId != SLAPLEFT2_ANIM_ID // slapLeft2 左侧
                    && entityMaid.animationId != WBHURT_ANIM_ID
                    && entityMaid.animationId != NIGHTRAID_ANIM_ID // nightraid1
                    && entityMaid.animationId != NIGHTRAID2_ANIM_ID
                    && entityMaid.animationId != GIFT_ANIM_ID // gift1
                    || entityMaid.isAlive()) {
                // 本mod接管的动画
                if (entityMaid.animationId == PET_HEAD_ANIM_ID
                        || entityMaid.animationId == HUG_ANIM_ID
                        || entityMaid.animationId == KUN_ANIM_ID
                        || entityMaid.animationId == SLEEP_REQUEST_ANIM_ID
                        || entityMaid.animationId == HUNGER_ANIM_ID
                        || entityMaid.animationId == TASTE_TAIL_ANIM_ID
                        || entityMaid.animationId == EAT_TAIL_ANIM_ID
                        || entityMaid.animationId == ETAIL_ANIM_ID
                        || entityMaid.animationId == SAD_ANIM_ID
                        || entityMaid.animationId == THUNDER_COMFORT_ANIM_ID
                        || entityMaid.animationId == CHOKE_ANIM_ID
                        || entityMaid.animationId == CLEANWB_ANIM_ID
                        || entityMaid.animationId == SNEAK_ANIM_ID
                        || entityMaid.animationId == USE_MAINHAND_ANIM_ID
                        || entityMaid.animationId == SELF_RELIANCE_PANIC_ANIM_ID
                        || entityMaid.animationId == FUMOWB_ANIM_ID
                        || entityMaid.animationId == ZHAOJI_ANIM_ID
                        || entityMaid.animationId == HAIQI_ANIM_ID
                        || entityMaid.animationId == GOHEI_DANCE_ANIM_ID
                        || entityMaid.animationId == JIJIJI_ANIM_ID                        || entityMaid.animationId == LAOWU_POSE_ANIM_ID                        || entityMaid.animationId == FLATTEN_ANIM_ID                        || entityMaid.animationId == PULLEAR_ANIM_ID                        || entityMaid.animationId == RESTWITHYOU_ANIM_ID                        || entityMaid.animationId == SITWITHYOU_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU1_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU2_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU3_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU4_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU5_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU6_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU7_ANIM_ID                        || entityMaid.animationId == SLEEPWITHYOU8_ANIM_ID                        || entityMaid.animationId == HANG_BY_HOOK_ANIM_ID                        || entityMaid.animationId == STRUGGLE_ANIM_ID                        || entityMaid.animationId == MERCY_ANIM_ID                        || entityMaid.animationId == HANG_TYPE_ANIM_ID                        || entityMaid.animationId == LEASH_GAME_LOST_ANIM_ID                        || entityMaid.animationId == LOST1_ANIM_ID                        || entityMaid.animationId == LOST2_ANIM_ID                        || entityMaid.animationId == LOST3_ANIM_ID                        || entityMaid.animationId == LOST4_ANIM_ID                        || entityMaid.animationId == RAOMING1_ANIM_ID                        || entityMaid.animationId == RAOMING2_ANIM_ID                        || entityMaid.animationId == RAOMING3_ANIM_ID                        || entityMaid.animationId == PAINFULBEG_ANIM_ID                        || entityMaid.animationId == LOSTBELL1_ANIM_ID                        || entityMaid.animationId == LOSTBELL2_ANIM_ID                        || entityMaid.animationId == LOSTBELL3_ANIM_ID                        || entityMaid.animationId == LOSTBELL4_ANIM_ID                        || entityMaid.animationId == LOSTBELL5_ANIM_ID                        || entityMaid.animationId == LOSTBELL6_ANIM_ID                        || entityMaid.animationId == PULLBACKBELL_ANIM_ID                        || entityMaid.animationId == INTERRUPT_SLEEP_ROPE_ANIM_ID                        || entityMaid.animationId == PETREACTION_ANIM_ID                        || entityMaid.animationId == PETREACTION_HOLD_ANIM_ID                        || entityMaid.animationId == HEADPATOTHER_ANIM_ID                        || entityMaid.animationId == SHAKEWATER_ANIM_ID                        || entityMaid.animationId == SOHOT_ANIM_ID
                        || entityMaid.animationId == SLAP1_ANIM_ID
                        || entityMaid.animationId == SLAP2_ANIM_ID
                        || entityMaid.animationId == SLAPLEFT1_ANIM_ID
                        || entityMaid.animationId == SLAPLEFT2_ANIM_ID
                        || entityMaid.animationId == WBHURT_ANIM_ID
                        || entityMaid.animationId == BRUSH0_ANIM_ID
                        || entityMaid.animationId == BRUSH1_ANIM_ID
                        || entityMaid.animationId == BRUSH2_ANIM_ID
                        || entityMaid.animationId == BRUSH3_ANIM_ID
                        || entityMaid.animationId == BRUSH4_ANIM_ID
                        || entityMaid.animationId == BRUSHHAIRHAPPY_ANIM_ID
                        || entityMaid.animationId == BRUSHTAILHAPPY_ANIM_ID
                        || entityMaid.animationId == BRUSHEARHAPPY_ANIM_ID
                        || entityMaid.animationId == HOLDHAND_LEFT_ANIM_ID
                        || entityMaid.animationId == HOLDHAND_RIGHT_ANIM_ID
                        || entityMaid.animationId == NIGHTRAID_ANIM_ID
                        || entityMaid.animationId == NIGHTRAID2_ANIM_ID
                        || entityMaid.animationId == GIFT_ANIM_ID
                        || entityMaid.animationId == BEGFORBRUSH1_ANIM_ID
                        || entityMaid.animationId == BEGFORBRUSH2_ANIM_ID
                        || entityMaid.animationId == BRUSHFAIL_ANIM_ID
                ) {
                    // This line is reached only when the id is in the list above and the gate
                    // before it passed. Because && binds tighter than ||, the long hand-back list
                    // only matters for dead maids. For example, a dead maid with PET_HEAD (105) or
                    // BRUSH0 (201) is still taken over, while a dead one with SLAP1 (191) falls
                    // through to the original. A dead choke id is skipped by its own empty branch.
                    long duration = System.currentTimeMillis() - entityMaid.animationRecordTime;
                    // maxDuration is set by the first matching branch of the chain below. The
                    // order matters only where ranges and single ids could overlap, and none of
                    // them do here.
                    long maxDuration;
                    if (entityMaid.animationId == KUN_ANIM_ID) {
                        maxDuration = KUN_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SLEEP_REQUEST_ANIM_ID
                            || entityMaid.animationId == HUNGER_ANIM_ID) {
                        // HUNGER shares this branch, so both ids expire 60 s after their record
                        // time.
                        maxDuration = SLEEP_REQUEST_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == TASTE_TAIL_ANIM_ID) {
                        maxDuration = TASTE_TAIL_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == EAT_TAIL_ANIM_ID) {
                        maxDuration = EAT_TAIL_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == ETAIL_ANIM_ID) {
                        maxDuration = ETAIL_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SAD_ANIM_ID) {
                        maxDuration = SAD_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == THUNDER_COMFORT_ANIM_ID) {
                        // THUNDER_COMFORT deliberately points at SAD's constant; changing
                        // SAD_ANIM_MAX_DURATION_MS changes both.
                        maxDuration = SAD_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == CHOKE_ANIM_ID) {
                        maxDuration = CHOKE_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == CLEANWB_ANIM_ID) {
                        maxDuration = CLEANWB_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SNEAK_ANIM_ID) {
                        maxDuration = SNEAK_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == USE_MAINHAND_ANIM_ID) {
                        maxDuration = USE_MAINHAND_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SELF_RELIANCE_PANIC_ANIM_ID) {
                        maxDuration = SELF_RELIANCE_PANIC_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == FUMOWB_ANIM_ID) {
                        maxDuration = FUMOWB_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == ZHAOJI_ANIM_ID) {
                        maxDuration = ZHAOJI_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == HAIQI_ANIM_ID) {
                        maxDuration = HAIQI_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == GOHEI_DANCE_ANIM_ID) {
                        maxDuration = GOHEI_DANCE_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == JIJIJI_ANIM_ID) {
                        maxDuration = JIJIJI_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == LAOWU_POSE_ANIM_ID) {
                        maxDuration = LAOWU_POSE_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == FLATTEN_ANIM_ID) {
                        maxDuration = FLATTEN_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == PULLEAR_ANIM_ID) {
                        maxDuration = PULLEAR_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == RESTWITHYOU_ANIM_ID) {
                        maxDuration = RESTWITHYOU_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SITWITHYOU_ANIM_ID) {
                        maxDuration = SITWITHYOU_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId >= SLEEPWITHYOU1_ANIM_ID && entityMaid.animationId <= SLEEPWITHYOU8_ANIM_ID) {
                        maxDuration = SLEEPWITHYOU_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == HANG_BY_HOOK_ANIM_ID) {
                        maxDuration = HANG_BY_HOOK_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == STRUGGLE_ANIM_ID) {
                        maxDuration = STRUGGLE_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == MERCY_ANIM_ID) {
                        maxDuration = MERCY_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == HANG_TYPE_ANIM_ID) {
                        maxDuration = HANG_TYPE_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == LEASH_GAME_LOST_ANIM_ID) {
                        maxDuration = LEASH_GAME_LOST_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == LOST1_ANIM_ID || entityMaid.animationId == LOST2_ANIM_ID || entityMaid.animationId == LOST3_ANIM_ID || entityMaid.animationId == LOST4_ANIM_ID) {
                        maxDuration = LOST_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == RAOMING1_ANIM_ID || entityMaid.animationId == RAOMING2_ANIM_ID || entityMaid.animationId == RAOMING3_ANIM_ID) {
                        maxDuration = RAOMING_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == PAINFULBEG_ANIM_ID) {
                        maxDuration = PAINFULBEG_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == LOSTBELL1_ANIM_ID || entityMaid.animationId == LOSTBELL2_ANIM_ID || entityMaid.animationId == LOSTBELL3_ANIM_ID || entityMaid.animationId == LOSTBELL4_ANIM_ID || entityMaid.animationId == LOSTBELL5_ANIM_ID || entityMaid.animationId == LOSTBELL6_ANIM_ID) {
                        maxDuration = LOSTBELL_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == PULLBACKBELL_ANIM_ID) {
                        maxDuration = PULLBACKBELL_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == INTERRUPT_SLEEP_ROPE_ANIM_ID) {
                        maxDuration = INTERRUPT_SLEEP_ROPE_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == PETREACTION_ANIM_ID || entityMaid.animationId == PETREACTION_HOLD_ANIM_ID) {
                        maxDuration = PETREACTION_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == HEADPATOTHER_ANIM_ID) {
                        maxDuration = HEADPATOTHER_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SHAKEWATER_ANIM_ID) {
                        maxDuration = SHAKEWATER_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SOHOT_ANIM_ID) {
                        maxDuration = SOHOT_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == SLAP1_ANIM_ID || entityMaid.animationId == SLAP2_ANIM_ID || entityMaid.animationId == SLAPLEFT1_ANIM_ID || entityMaid.animationId == SLAPLEFT2_ANIM_ID) {
                        maxDuration = SLAP_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == WBHURT_ANIM_ID) {
                        maxDuration = WBHURT_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId >= BRUSH0_ANIM_ID && entityMaid.animationId <= BRUSHEARHAPPY_ANIM_ID) {
                        maxDuration = BRUSH_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == HOLDHAND_LEFT_ANIM_ID || entityMaid.animationId == HOLDHAND_RIGHT_ANIM_ID) {
                        // The hold-hand ids reuse the hook constant, so both are limited to 24 h.
                        maxDuration = HANG_BY_HOOK_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == NIGHTRAID_ANIM_ID || entityMaid.animationId == NIGHTRAID2_ANIM_ID || entityMaid.animationId == GIFT_ANIM_ID) {
                        // The night raids and the gift reuse the brush constant (24 h).
                        maxDuration = BRUSH_ANIM_MAX_DURATION_MS;
                    } else if (entityMaid.animationId == BEGFORBRUSH1_ANIM_ID || entityMaid.animationId == BEGFORBRUSH2_ANIM_ID || entityMaid.animationId == BRUSHFAIL_ANIM_ID) {
                        maxDuration = BRUSH_ANIM_MAX_DURATION_MS;
                    } else {
                        // The default branch applies to PET_HEAD and HUG, the listed ids that no
                        // branch above names, giving them 10 s.
                        maxDuration = CUSTOM_ANIM_MAX_DURATION_MS;
                    }
                    // The comparison is strict. For KUN recorded exactly 35,000 ms ago the clip
                    // still plays this frame; at 35,001 ms the id is reset.
                    if (duration > maxDuration) {
                        // No return value is set after the reset, so the original predicateMisc
                        // runs this frame with id 0. Later calls skip the takeover because 0
                        // matches none of the listed ids.
                        entityMaid.animationId = 0;
                    } else {
                        // 绳索迷路且正在乞食时不接管主控制器
                        if (entityMaid.animationId == LEASH_GAME_LOST_ANIM_ID && entityMaid.isBegging()) {
                            // Returning without a value hands this frame to the original
                            // predicateMisc. The rope for this case is drawn instead on parallel4
                            // by gameLostParallel's begCoexist branch.
                            return;
                        }
                        // The controller comes from this predicateMisc event, so every
                        // setAnimation below targets the misc controller only.
                        AnimationController<GeckoMaidEntity<?>> controller = event.getController();

                        // 需要重置时清除该控制器的动画缓存
                        if (entityMaid.shouldReset) {
                            // The flag is cleared before clearing the cache, so one request from
                            // the entity clears the cache once rather than on every frame.
                            entityMaid.shouldReset = false;
                            // Clearing here happens before setAnimation, so the clip chosen below
                            // is set on an empty cache instead of alongside what the controller
                            // held before.
                            controller.clearAnimationCache();
                        }

                        // In each branch, the matching ensure…Injected helper runs with the event
                        // before setAnimation, so whatever it prepares is done before the clip
                        // name is requested. PLAY_ONCE versus LOOP decides whether the clip
                        // repeats while the id stays set.
                        if (entityMaid.animationId == PET_HEAD_ANIM_ID) {
                            PetHeadAnimClient.ensurePetHeadInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("pet_head", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == HUG_ANIM_ID) {
                            HugAnimClient.ensureHugInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("hug", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == KUN_ANIM_ID) {
                            KunAnimClient.ensureKunInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("kun", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SLEEP_REQUEST_ANIM_ID || entityMaid.animationId == HUNGER_ANIM_ID) {
                            // SLEEP_REQUEST and HUNGER loop the game_lost clip with no injection
                            // helper. SAD, THUNDER_COMFORT and SELF_RELIANCE_PANIC do the same
                            // below.
                            controller.setAnimation(new AnimationBuilder().addAnimation("game_lost", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == TASTE_TAIL_ANIM_ID) {
                            MoreAnimeClient.ensureTasteTailInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("tastetail", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == EAT_TAIL_ANIM_ID) {
                            MoreAnimeClient.ensureTasteTailInjected(event); // 与 tastetail 共用注入
                            controller.setAnimation(new AnimationBuilder().addAnimation("eattail", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == ETAIL_ANIM_ID) {
                            EtailAnimClient.ensureEtailInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("etail", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SAD_ANIM_ID) {
                            controller.setAnimation(new AnimationBuilder().addAnimation("game_lost", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == THUNDER_COMFORT_ANIM_ID) {
                            controller.setAnimation(new AnimationBuilder().addAnimation("game_lost", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == CHOKE_ANIM_ID) {
                            ChokeAnimClient.ensureChokeInjected(event);
                            // choke loops for as long as the id stays set, limited by the 24 h
                            // constant. A dead maid with this id never reaches here because of the
                            // skip at the top.
                            controller.setAnimation(new AnimationBuilder().addAnimation("choke", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == CLEANWB_ANIM_ID) {
                            MoreAnimeClient.ensureCleanwbInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("cleanwb", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SNEAK_ANIM_ID) {
                            SneakAnimClient.ensureSneakInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sneak", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == USE_MAINHAND_ANIM_ID) {
                            // use_mainhand plays once with no injection helper call, unlike most
                            // branches.
                            controller.setAnimation(new AnimationBuilder().addAnimation("use_mainhand", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SELF_RELIANCE_PANIC_ANIM_ID) {
                            controller.setAnimation(new AnimationBuilder().addAnimation("game_lost", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == FUMOWB_ANIM_ID) {
                            TailPullInteractionAnimClient.ensureFumowbInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("fumowb", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == ZHAOJI_ANIM_ID) {
                            TailPullInteractionAnimClient.ensureZhaojiInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("zhaoji", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == HAIQI_ANIM_ID) {
                            TailPullInteractionAnimClient.ensureHaiqiInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("haiqi", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == GOHEI_DANCE_ANIM_ID) {
                            // This clip name is the same string predicateUse compares against when
                            // it stops the gohei dance during slaps. Here it loops on the misc
                            // controller with no injection helper.
                            controller.setAnimation(new AnimationBuilder().addAnimation("use_mainhand:gohei", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == JIJIJI_ANIM_ID) {
                            JijijiAnimClient.ensureJijijiInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("jijiji", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == LAOWU_POSE_ANIM_ID) {
                            LaowuPoseAnimClient.ensureLaowuPoseInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("laowupose", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == FLATTEN_ANIM_ID) {
                            FlattenAnimClient.ensureFlattenInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("flatten", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == PULLEAR_ANIM_ID) {
                            PullearAnimClient.ensurePullearInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("pullear", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == RESTWITHYOU_ANIM_ID) {
                            RestWithYouAnimClient.ensureRestWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("restwithyou", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SITWITHYOU_ANIM_ID) {
                            SitWithYouAnimClient.ensureSitWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sitwithyou", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU1_ANIM_ID) {
                            // The eight sleep branches call the same helper and differ only in the
                            // clip name, sleepwithyou1 to sleepwithyou8.
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou1", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU2_ANIM_ID) {
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou2", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU3_ANIM_ID) {
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou3", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU4_ANIM_ID) {
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou4", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU5_ANIM_ID) {
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou5", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU6_ANIM_ID) {
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou6", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU7_ANIM_ID) {
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou7", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == SLEEPWITHYOU8_ANIM_ID) {
                            SleepWithYouAnimClient.ensureSleepWithYouInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sleepwithyou8", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == HANG_BY_HOOK_ANIM_ID) {
                            HangByHookAnimClient.ensureHangByHookInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("hangbyhook", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == STRUGGLE_ANIM_ID) {
                            StruggleAnimClient.ensureStruggleInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("struggle", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == MERCY_ANIM_ID) {
                            MercyAnimClient.ensureMercyInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("mercy", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == HANG_TYPE_ANIM_ID) {
                            HangTypeAnimClient.ensureHangTypeInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("hangtype", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == LEASH_GAME_LOST_ANIM_ID) {
                            RopeAnimClient.ensureRopeInjected(event);
                            // The leash-lost id plays the same looping rope clip as
                            // INTERRUPT_SLEEP_ROPE. gameLostParallel may add rope on parallel4 as
                            // well, but isCoexistAnimation excludes this id except while begging.
                            controller.setAnimation(new AnimationBuilder().addAnimation("rope", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == LOST1_ANIM_ID || entityMaid.animationId == LOST2_ANIM_ID || entityMaid.animationId == LOST3_ANIM_ID || entityMaid.animationId == LOST4_ANIM_ID) {
                            LostAnimClient.ensureLostInjected(event);
                            // The ternary maps 158 to lost1, 159 to lost2 and 160 to lost3. Every
                            // other id reaching this branch, which can only be 161, gets lost4.
                            String lostAnim = entityMaid.animationId == LOST1_ANIM_ID ? "lost1" : (entityMaid.animationId == LOST2_ANIM_ID ? "lost2" : (entityMaid.animationId == LOST3_ANIM_ID ? "lost3" : "lost4"));
                            controller.setAnimation(new AnimationBuilder().addAnimation(lostAnim, EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == RAOMING1_ANIM_ID || entityMaid.animationId == RAOMING2_ANIM_ID || entityMaid.animationId == RAOMING3_ANIM_ID) {
                            RaomingAnimClient.ensureRaomingInjected(event);
                            // 162 gives raoming1 and 163 gives raoming2. The remaining id, 164,
                            // gets raoming3 through the final else.
                            String raomingAnim = entityMaid.animationId == RAOMING1_ANIM_ID ? "raoming1" : (entityMaid.animationId == RAOMING2_ANIM_ID ? "raoming2" : "raoming3");
                            controller.setAnimation(new AnimationBuilder().addAnimation(raomingAnim, EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == PAINFULBEG_ANIM_ID) {
                            PainfulBegAnimClient.ensurePainfulBegInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("painfulbeg", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == LOSTBELL1_ANIM_ID || entityMaid.animationId == LOSTBELL2_ANIM_ID || entityMaid.animationId == LOSTBELL3_ANIM_ID || entityMaid.animationId == LOSTBELL4_ANIM_ID || entityMaid.animationId == LOSTBELL5_ANIM_ID || entityMaid.animationId == LOSTBELL6_ANIM_ID) {
                            LostBellAnimClient.ensureLostBellInjected(event);
                            // The nested ternary walks 167 upward. For example, 170 fails the
                            // first three tests and matches LOSTBELL4, giving lostbell4. Only 172
                            // reaches the final lostbell6.
                            String lostBellAnim = entityMaid.animationId == LOSTBELL1_ANIM_ID ? "lostbell1" : (entityMaid.animationId == LOSTBELL2_ANIM_ID ? "lostbell2" : (entityMaid.animationId == LOSTBELL3_ANIM_ID ? "lostbell3" : (entityMaid.animationId == LOSTBELL4_ANIM_ID ? "lostbell4" : (entityMaid.animationId == LOSTBELL5_ANIM_ID ? "lostbell5" : "lostbell6"))));
                            controller.setAnimation(new AnimationBuilder().addAnimation(lostBellAnim, EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == PULLBACKBELL_ANIM_ID) {
                            PullbackBellAnimClient.ensurePullbackBellInjected(event);
                            // pullbackbell plays once, but the id stays set for up to 24 h, so
                            // CONTINUE keeps being returned and the base misc animation stays
                            // suppressed after the clip ends.
                            controller.setAnimation(new AnimationBuilder().addAnimation("pullbackbell", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == INTERRUPT_SLEEP_ROPE_ANIM_ID) {
                            RopeAnimClient.ensureRopeInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("rope", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == PETREACTION_ANIM_ID) {
                            PetReactionAnimClient.ensurePetReactionInjected(event);
                            // petreaction plays once, while PETREACTION_HOLD below loops
                            // petreactionhold. Both use the same injection helper.
                            controller.setAnimation(new AnimationBuilder().addAnimation("petreaction", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == PETREACTION_HOLD_ANIM_ID) {
                            PetReactionAnimClient.ensurePetReactionInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("petreactionhold", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == HEADPATOTHER_ANIM_ID) {
                            HeadPatOtherAnimClient.ensureHeadPatOtherInjected(event);
                            // headpatother plays once. predicateMain meanwhile allows only walk,
                            // sit and chair.
                            controller.setAnimation(new AnimationBuilder().addAnimation("headpatother", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SHAKEWATER_ANIM_ID) {
                            ShakeWaterAnimClient.ensureShakeWaterInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("shakewater", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SOHOT_ANIM_ID) {
                            SohotAnimClient.ensureSohotInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("sohot", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SLAP1_ANIM_ID) {
                            SlapAnimClient.ensureSlapInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("slap1", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SLAP2_ANIM_ID) {
                            SlapAnimClient.ensureSlapInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("slap2", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SLAPLEFT1_ANIM_ID) {
                            SlapLeftAnimClient.ensureSlapLeftInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("slapleft1", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == SLAPLEFT2_ANIM_ID) {
                            SlapLeftAnimClient.ensureSlapLeftInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("slapleft2", EDefaultLoopTypes.PLAY_ONCE));
                        } else if (entityMaid.animationId == WBHURT_ANIM_ID) {
                            WbhurtAnimClient.ensureWbhurtInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("wbhurt", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId >= BRUSH0_ANIM_ID && entityMaid.animationId <= BRUSHEARHAPPY_ANIM_ID) {
                            // brushLoop defaults to PLAY_ONCE and only BRUSH0 switches it to LOOP.
                            // For example, 206 gives brushhairhappy playing once, and 208 falls to
                            // the final else as brushearhappy.
                            BrushAnimClient.ensureBrushInjected(event);
                            String brushAnimName;
                            EDefaultLoopTypes brushLoop = EDefaultLoopTypes.PLAY_ONCE;
                            if (entityMaid.animationId == BRUSH0_ANIM_ID) {
                                brushAnimName = "brush0";
                                brushLoop = EDefaultLoopTypes.LOOP;
                            } else if (entityMaid.animationId == BRUSH1_ANIM_ID) {
                                brushAnimName = "brush1";
                            } else if (entityMaid.animationId == BRUSH2_ANIM_ID) {
                                brushAnimName = "brush2";
                            } else if (entityMaid.animationId == BRUSH3_ANIM_ID) {
                                brushAnimName = "brush3";
                            } else if (entityMaid.animationId == BRUSH4_ANIM_ID) {
                                brushAnimName = "brush4";
                            } else if (entityMaid.animationId == BRUSHHAIRHAPPY_ANIM_ID) {
                                brushAnimName = "brushhairhappy";
                            } else if (entityMaid.animationId == BRUSHTAILHAPPY_ANIM_ID) {
                                brushAnimName = "brushtailhappy";
                            } else {
                                brushAnimName = "brushearhappy";
                            }
                            // The builder receives the name and loop type chosen above, so one
                            // setAnimation call serves all eight brush ids.
                            controller.setAnimation(new AnimationBuilder().addAnimation(brushAnimName, brushLoop));
                        } else if (entityMaid.animationId == HOLDHAND_LEFT_ANIM_ID) {
                            HoldHandAnimClient.ensureHoldHandInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("holdlefthand", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == HOLDHAND_RIGHT_ANIM_ID) {
                            HoldHandAnimClient.ensureHoldHandInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("holdrighthand", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == NIGHTRAID_ANIM_ID || entityMaid.animationId == NIGHTRAID2_ANIM_ID) {
                            NightRaidAnimClient.ensureNightRaidInjected(event);
                            // 215 gives nightraid2, and every other id here (only 211) gives
                            // nightraid1. Both loop after the shared injection helper.
                            String nightRaidAnim = entityMaid.animationId == NIGHTRAID2_ANIM_ID ? "nightraid2" : "nightraid1";
                            controller.setAnimation(new AnimationBuilder().addAnimation(nightRaidAnim, EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == GIFT_ANIM_ID) {
                            GiftAnimClient.ensureGiftInjected(event);
                            // The gift id loops gift1, and predicateMain meanwhile allows only
                            // walk and sit.
                            controller.setAnimation(new AnimationBuilder().addAnimation("gift1", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == BEGFORBRUSH1_ANIM_ID) {
                            BrushRequestAnimClient.ensureBrushRequestInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("begforbrush1", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == BEGFORBRUSH2_ANIM_ID) {
                            BrushRequestAnimClient.ensureBrushRequestInjected(event);
                            controller.setAnimation(new AnimationBuilder().addAnimation("begforbrush2", EDefaultLoopTypes.LOOP));
                        } else if (entityMaid.animationId == BRUSHFAIL_ANIM_ID) {
                            BrushRequestAnimClient.ensureBrushRequestInjected(event);
                            // BRUSHFAIL plays the begfail clip once, through the same helper as
                            // the two beg ids.
                            controller.setAnimation(new AnimationBuilder().addAnimation("begfail", EDefaultLoopTypes.PLAY_ONCE));
                        }
                        // CONTINUE cancels the original predicateMisc for this frame, so the base
                        // misc logic cannot replace the clip just set.
                        cir.setReturnValue(PlayState.CONTINUE);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Acts only while a slap id is active and the maid is using an item in the main hand. In that
     * case it asks the original use-condition resolver which clip it would pick, and stops the use
     * controller only when that clip is the gohei dance. In every other case it sets nothing, so
     * the original predicateUse runs.
     */
    @Inject(method = "predicateUse", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidActivity$suppressGoheiUseDuringSlap(AnimationEvent<GeckoMaidEntity<?>> event, CallbackInfoReturnable<PlayState> cir) {
        // The Object cast lets the pattern test run even though the expression is already typed as
        // GeckoMaidEntity; the test also fails on null, guarding the calls that follow.
        if ((Object) event.getAnimatableEntity() instanceof GeckoMaidEntity<?> geckoMaid) {
            IMaid maid = geckoMaid.getMaid();
            if (maid instanceof EntityMaid entityMaid) {
                if (entityMaid.animationId == SLAP1_ANIM_ID
                        || entityMaid.animationId == SLAP2_ANIM_ID
                        || entityMaid.animationId == SLAPLEFT1_ANIM_ID
                        || entityMaid.animationId == SLAPLEFT2_ANIM_ID) {
                    // 仅在主手使用物品时拦截
                    if (maid.asEntity().isUsingItem() && maid.asEntity().getUsedItemHand() == InteractionHand.MAIN_HAND) {
                        // 按原版条件解析主手使用动画，若为御币舞蹈则停止
                        ConditionalUse cu =
                                ConditionManager.getUseMainhand(geckoMaid.getAnimationFileLocation());
                        // Without a ConditionalUse for this model's animation file there is no
                        // name to compare, so the original predicateUse handles the frame.
                        if (cu == null) {
                            return;
                        }
                        // doTest resolves the main-hand clip name the way the original condition
                        // manager would for this maid.
                        String useAnim = cu.doTest(maid, InteractionHand.MAIN_HAND);
                        // Only the exact name use_mainhand:gohei is stopped, and STOP cancels the
                        // original predicateUse for the frame. Any other use clip continues
                        // through the original method.
                        if ("use_mainhand:gohei".equals(useAnim)) {
                            cir.setReturnValue(PlayState.STOP);
                        }
                    }
                }
            }
        }
    }

    /**
     * Five handlers inject at the head of predicateParallel, each returning early unless
     * animationName is its own channel: parallel7, parallel6, parallel5, parallel0 or parallel4.
     * Because the names differ, at most one of them acts on a given call.
     */
    @Inject(method = "predicateParallel", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidActivity$scareParallel(AnimationEvent<?> event, String animationName, CallbackInfoReturnable<PlayState> cir) {
        // Only the parallel7 channel is handled here; the scare overlay is driven on it.
        if (!"parallel7".equals(animationName)) {
            return;
        }
        if (event.getAnimatableEntity() instanceof GeckoMaidEntity<?> geckoMaid) {
            IMaid maid = geckoMaid.getMaid();
            if (maid instanceof EntityMaid entityMaid) {
                // PULLEAR, the hook/struggle/hangtype/raoming/slap ids and WBHURT are checked
                // before isScareActive, so each of them wins over an active scare and stops it.
                if (entityMaid.animationId == PULLEAR_ANIM_ID) {
                    // 拉耳朵期间不播 parallel7
                    ScareAnimClient.stopScareParallel(entityMaid);
                    // When hasNativeParallelSlot is false, STOP cancels the original. When it is
                    // true, nothing is set and the original predicateParallel decides what the
                    // slot plays.
                    if (!ScareAnimClient.hasNativeParallelSlot(event)) {
                        cir.setReturnValue(PlayState.STOP);
                    }
                } else if (entityMaid.animationId == HANG_BY_HOOK_ANIM_ID
                        || entityMaid.animationId == STRUGGLE_ANIM_ID
                        || entityMaid.animationId == HANG_TYPE_ANIM_ID
                        || entityMaid.animationId == RAOMING1_ANIM_ID
                        || entityMaid.animationId == RAOMING2_ANIM_ID
                        || entityMaid.animationId == RAOMING3_ANIM_ID
                        || entityMaid.animationId == SLAP1_ANIM_ID
                        || entityMaid.animationId == SLAP2_ANIM_ID
                        || entityMaid.animationId == SLAPLEFT1_ANIM_ID
                        || entityMaid.animationId == SLAPLEFT2_ANIM_ID) {
                    // 勾拉/挣扎/勾打/漫无目的/挨揍期间不播 parallel7
                    ScareAnimClient.stopScareParallel(entityMaid);
                    // This follows the same stop-then-check pattern as the PULLEAR branch, applied
                    // to the hook, struggle, hangtype, raoming and slap ids.
                    if (!ScareAnimClient.hasNativeParallelSlot(event)) {
                        cir.setReturnValue(PlayState.STOP);
                    }
                } else if (entityMaid.animationId == WBHURT_ANIM_ID) {
                    // wbhurt 动画期间不播 parallel7
                    ScareAnimClient.stopScareParallel(entityMaid);
                    // WBHURT repeats the pattern in its own branch and ends up with the same
                    // outcome as the branches above.
                    if (!ScareAnimClient.hasNativeParallelSlot(event)) {
                        cir.setReturnValue(PlayState.STOP);
                    }
                } else if (ScareAnimClient.isScareActive(entityMaid)) {
                    // An active scare is advanced through tickScareParallel with this event, and
                    // CONTINUE then cancels the original so the channel keeps the scare overlay.
                    ScareAnimClient.tickScareParallel(event, entityMaid);
                    cir.setReturnValue(PlayState.CONTINUE);
                } else {
                    // stopScareParallel runs on every parallel7 frame without an active scare, not
                    // only on the frame where the scare ends.
                    ScareAnimClient.stopScareParallel(entityMaid);
                    if (!ScareAnimClient.hasNativeParallelSlot(event)) {
                        cir.setReturnValue(PlayState.STOP);
                    }
                }
            }
        }
    }

    /**
     * Claims parallel6 for the pullwb overlay while PullwbAnimClient reports it active. The
     * overlay is refused for the listed ids and the 144–151 sleep range, and in that case it is
     * stopped and the slot is handed back or halted.
     */
    @Inject(method = "predicateParallel", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidActivity$pullwbParallel(AnimationEvent<?> event, String animationName, CallbackInfoReturnable<PlayState> cir) {
        if (!"parallel6".equals(animationName)) {
            return;
        }
        if (event.getAnimatableEntity() instanceof GeckoMaidEntity<?> geckoMaid) {
            IMaid maid = geckoMaid.getMaid();
            if (maid instanceof EntityMaid entityMaid) {
                if (PullwbAnimClient.isPullwbActive(entityMaid)
                        && entityMaid.animationId != LAOWU_POSE_ANIM_ID
                        && entityMaid.animationId != PULLEAR_ANIM_ID
                        && entityMaid.animationId != RESTWITHYOU_ANIM_ID
                        && entityMaid.animationId != SITWITHYOU_ANIM_ID
                        && entityMaid.animationId != HANG_BY_HOOK_ANIM_ID
                        && entityMaid.animationId != STRUGGLE_ANIM_ID
                        && entityMaid.animationId != MERCY_ANIM_ID
                        && entityMaid.animationId != HANG_TYPE_ANIM_ID
                        && entityMaid.animationId != RAOMING1_ANIM_ID
                        && entityMaid.animationId != RAOMING2_ANIM_ID
                        && entityMaid.animationId != RAOMING3_ANIM_ID
                        && entityMaid.animationId != WBHURT_ANIM_ID
                        && !(entityMaid.animationId >= SLEEPWITHYOU1_ANIM_ID && entityMaid.animationId <= SLEEPWITHYOU8_ANIM_ID)) {
                    // tickPullwbParallel is given the parallel6 event and entity. CONTINUE then
                    // keeps the original from overwriting the channel this frame.
                    PullwbAnimClient.tickPullwbParallel(event, entityMaid);
                    cir.setReturnValue(PlayState.CONTINUE);
                } else {
                    // The inactive path always calls stopPullwbParallel before checking whether a
                    // native parallel6 slot exists.
                    PullwbAnimClient.stopPullwbParallel(entityMaid);
                    if (!PullwbAnimClient.hasNativeParallelSlot(event)) {
                        cir.setReturnValue(PlayState.STOP);
                    }
                }
            }
        }
    }

    /**
     * Claims parallel5 for the circlewb overlay. Unlike the pullwb handler, the blocking rule
     * lives in CirclewbAnimClient.isBlockedByThisModAnimation rather than in a list here.
     */
    @Inject(method = "predicateParallel", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidActivity$circlewbParallel(AnimationEvent<?> event, String animationName, CallbackInfoReturnable<PlayState> cir) {
        if (!"parallel5".equals(animationName)) {
            return;
        }
        if (event.getAnimatableEntity() instanceof GeckoMaidEntity<?> geckoMaid) {
            IMaid maid = geckoMaid.getMaid();
            if (maid instanceof EntityMaid entityMaid) {
                if (CirclewbAnimClient.isCirclewbActive(entityMaid)
                        && !CirclewbAnimClient.isBlockedByThisModAnimation(entityMaid)) {
                    CirclewbAnimClient.tickCirclewbParallel(event, entityMaid);
                    cir.setReturnValue(PlayState.CONTINUE);
                } else {
                    CirclewbAnimClient.stopCirclewbParallel(entityMaid);
                    // Without a native parallel5 slot the channel is stopped; otherwise the
                    // original predicateParallel runs.
                    if (!CirclewbAnimClient.hasNativeParallelSlot(event)) {
                        cir.setReturnValue(PlayState.STOP);
                    }
                }
            }
        }
    }

    /**
     * Claims parallel0 for facial overlays. The more-expression overlay is tested first, so it
     * takes priority over afraid-weapon when both report active.
     */
    @Inject(method = "predicateParallel", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidActivity$expressionParallel(AnimationEvent<?> event, String animationName, CallbackInfoReturnable<PlayState> cir) {
        if (!"parallel0".equals(animationName)) {
            return;
        }
        if (event.getAnimatableEntity() instanceof GeckoMaidEntity<?> geckoMaid) {
            IMaid maid = geckoMaid.getMaid();
            if (maid instanceof EntityMaid entityMaid) {
                if (MoreExpressionAnimClient.isMoreExpressionActive(entityMaid)) {
                    MoreExpressionAnimClient.tickMoreExpressionParallel(event, entityMaid);
                    cir.setReturnValue(PlayState.CONTINUE);
                } else if (AfraidWeaponAnimClient.isAfraidWeaponActive(entityMaid)) {
                    AfraidWeaponAnimClient.tickAfraidWeaponParallel(event, entityMaid);
                    cir.setReturnValue(PlayState.CONTINUE);
                } else {
                    // When neither overlay is active, both are stopped on every frame before
                    // deciding whether to hand the slot back.
                    MoreExpressionAnimClient.stopMoreExpression(entityMaid);
                    AfraidWeaponAnimClient.stopAfraidWeapon(entityMaid);
                    // Only MoreExpressionAnimClient's slot check is consulted here, even though
                    // two overlays share the channel.
                    if (!MoreExpressionAnimClient.hasNativeParallelSlot(event)) {
                        cir.setReturnValue(PlayState.STOP);
                    }
                }
            }
        }
    }

    /**
     * Claims parallel4 to add the looping rope clip on top of other animations while the maid is
     * leashed and the config option is on.
     */
    @Inject(method = "predicateParallel", at = @At("HEAD"), cancellable = true, remap = false)
    private void maidActivity$gameLostParallel(AnimationEvent<?> event, String animationName, CallbackInfoReturnable<PlayState> cir) {
        if (!"parallel4".equals(animationName)) {
            return;
        }
        if (event.getAnimatableEntity() instanceof GeckoMaidEntity<?> geckoMaid) {
            IMaid maid = geckoMaid.getMaid();
            if (maid instanceof EntityMaid entityMaid) {
                // coexist needs leashing enabled in the config, an actual leash, and an id that
                // isCoexistAnimation accepts. begCoexist instead covers the leash-lost id while
                // begging, the same case predicateMisc hands back.
                boolean coexist = ModConfig.CONFIG.leashEnabled.get() && entityMaid.isLeashed()
                        && maidActivity$isCoexistAnimation(entityMaid);
                // 绳索迷路且正在乞食时也叠加绳索
                boolean begCoexist = ModConfig.CONFIG.leashEnabled.get() && entityMaid.isLeashed()
                        && entityMaid.animationId == LEASH_GAME_LOST_ANIM_ID && entityMaid.isBegging();
                // For example, a leashed maid with SITWITHYOU (143) has coexist true because 143
                // is not excluded, so the rope is drawn over her sitting clip.
                if (coexist || begCoexist) {
                    RopeAnimClient.ensureRopeInjected(event);
                    // The rope clip is set on the parallel4 controller from this event, not on the
                    // misc controller that predicateMisc uses.
                    event.getController().setAnimation(new AnimationBuilder().addAnimation("rope", EDefaultLoopTypes.LOOP));
                    cir.setReturnValue(PlayState.CONTINUE);
                } else if (!LeashGameLostParallelClient.hasNativeParallelSlot(event)) {
                    cir.setReturnValue(PlayState.STOP);
                }
            }
        }
    }

    /**
     * Decides whether the rope overlay may sit on top of the maid's current animationId. It
     * returns false for no animation and for a fixed set of ids, and true for every other value,
     * including base ids this mixin never takes over.
     */
    @Unique
    private boolean maidActivity$isCoexistAnimation(EntityMaid entityMaid) {
        int id = entityMaid.animationId;
        // 无动画时不叠加绳子
        if (id == 0 || id == 1) {
            // Ids 0 and 1 are both treated here as no animation. The literals 125, 134 and 135
            // tested next equal FUMOWB, ZHAOJI and HAIQI, and the leash-lost id 156 is excluded
            // too, which is why begCoexist handles it separately.
            return false;
        }
        // 绳索迷路本体及下列动画禁止叠加绳子
        return id != LEASH_GAME_LOST_ANIM_ID
                && id != CHOKE_ANIM_ID
                && id != 125
                && id != 134
                && id != 135
                && id != LAOWU_POSE_ANIM_ID && id != PULLEAR_ANIM_ID
                && id != HANG_BY_HOOK_ANIM_ID && id != STRUGGLE_ANIM_ID && id != MERCY_ANIM_ID && id != HANG_TYPE_ANIM_ID
                && id != RAOMING1_ANIM_ID && id != RAOMING2_ANIM_ID && id != RAOMING3_ANIM_ID
                && id != WBHURT_ANIM_ID
                && id != PET_HEAD_ANIM_ID && id != HUG_ANIM_ID && id != CLEANWB_ANIM_ID
                && id != SLEEP_REQUEST_ANIM_ID && id != HUNGER_ANIM_ID && id != SAD_ANIM_ID
                && id != THUNDER_COMFORT_ANIM_ID && id != SELF_RELIANCE_PANIC_ANIM_ID;
    }
    
    /**
     * Not cancellable: it only stores the event so the redirect below, which runs later inside the
     * same predicateMain call, can see which maid is being evaluated. The field is overwritten on
     * each call and is never reset to null.
     */
    @Inject(method = "predicateMain", at = @At("HEAD"), remap = false)
    private void maidActivity$suppressAttackedDuringPullwb(AnimationEvent<GeckoMaidEntity<?>> event, CallbackInfoReturnable<PlayState> cir) {
        // 缓存主事件，供 @Redirect predicateMain 使用
        maidActivity$currentPredicateMainEvent = event;
    }

    /**
     * Every getPredicate call site inside predicateMain is routed here. The handler returns either
     * the state's own predicate or a lambda that always yields false, and the always-false lambda
     * keeps that base action from being selected while the maid's custom animation runs.
     */
    @Redirect(method = "predicateMain",
            at = @At(value = "INVOKE",
                    target = "Lcom/github/tartaricacid/touhoulittlemaid/client/animation/gecko/AnimationState;getPredicate()Ljava/util/function/BiPredicate;"),
            remap = false)
    private BiPredicate<IMaid, AnimationEvent<?>> maidActivity$wrapPredicateInMain(AnimationState state) {
        // 调用原版 getPredicate()
        BiPredicate<IMaid, AnimationEvent<?>> original = state.getPredicate();
        // 在包装前捕获动画名
        String animName = state.getAnimationName();

        // 使用 predicateMain 头部缓存的主事件
        AnimationEvent<GeckoMaidEntity<?>> event = maidActivity$currentPredicateMainEvent;

        // The event can only be null before any predicateMain head has run on this instance. In
        // that case the state keeps its original predicate.
        if (event == null) {
            return original; // 没有缓存事件时返回原predicate
        }

        // 安全检查：先 instanceof 守卫再取女仆
        if (!((Object) event.getAnimatableEntity() instanceof GeckoMaidEntity<?> geckoMaid)) {
            // Non-Gecko entities keep the original predicate, and so do maids that are not
            // EntityMaid below.
            return original;
        }
        IMaid maid = geckoMaid.getMaid();
        if (!(maid instanceof EntityMaid entityMaid)) {
            return original;
        }

        // 动画书排除的实体：保持原版行为
        if (AnimBookData.isExcluded(entityMaid)) {
            // Excluded entities keep every base action, matching the STOP-only handling
            // predicateMisc gives them.
            return original;
        }

        // The flags are read once per redirected call, so each state queried in one predicateMain
        // pass sees the same maid state.
        boolean inPullwb = PullwbAnimClient.isPullwbActive(entityMaid);
        boolean inInteraction = entityMaid.animationId == FUMOWB_ANIM_ID // 尾拉互动
                || entityMaid.animationId == ZHAOJI_ANIM_ID // 尾拉互动
                || entityMaid.animationId == HAIQI_ANIM_ID;  // 尾拉互动
        
        boolean inJijiji = entityMaid.animationId == JIJIJI_ANIM_ID;
        boolean inLaowuPose = entityMaid.animationId == LAOWU_POSE_ANIM_ID;
        boolean inFlatten = entityMaid.animationId == FLATTEN_ANIM_ID;
        boolean inPullear = entityMaid.animationId == PULLEAR_ANIM_ID; // 拉耳朵
        boolean inWbhurt = entityMaid.animationId == WBHURT_ANIM_ID;
        // The slap ids are grouped into one flag because all four get the same
        // walk/sit/swim/swim_stand allowance below.
        boolean inSlap = entityMaid.animationId == SLAP1_ANIM_ID
                || entityMaid.animationId == SLAP2_ANIM_ID
                || entityMaid.animationId == SLAPLEFT1_ANIM_ID
                || entityMaid.animationId == SLAPLEFT2_ANIM_ID; // 挨揍：例外 walk/sit/swim/swim_stand
        
        // This branch is checked first, so an active pullwb or tail interaction wins over every id
        // rule after it. For example, pullwb active during SLEEPWITHYOU1 still lets walk through.
        if (inPullwb || inInteraction) {
            // 尾巴互动期间：仅保留 walk/sit
            if ("walk".equals(animName) || "sit".equals(animName)) {
                // Only the walk and sit states keep their predicate during pullwb or the tail
                // interactions; every other state gets the always-false lambda.
                return original;
            }
            // 其余动作全部禁止
            return (m, e) -> false;
        }
        
        // During jijiji, sit is the single base action kept.
        if (inJijiji) {
            // jijiji 期间仅保留 sit
            if ("sit".equals(animName)) {
                return original;
            }
            // 其余动作全部禁止
            return (m, e) -> false;
        }
        
        // laowupose, flatten, pullear and wbhurt each veto every base state outright, whatever
        // animName is.
        if (inLaowuPose) {
            // laowupose：禁止所有原版动作
            return (m, e) -> false;
        }

        if (inFlatten) {
            // flatten：禁止所有原版动作
            return (m, e) -> false;
        }

        if (inPullear) {
            // 拉耳朵：禁止所有原版动作
            return (m, e) -> false;
        }

        if (inWbhurt) {
            // wbhurt：禁止所有原版动作
            return (m, e) -> false;
        }

        // For the slap ids, movement and swimming states keep their predicates, so a slapped maid
        // can still walk, sit or swim.
        if (inSlap) {
            // 挨揍：例外 walk/sit/swim/swim_stand
            if ("walk".equals(animName) || "sit".equals(animName)
                    || "swim".equals(animName) || "swim_stand".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // Pet Reaction 动画：仅保留 walk/sit/chair/idle
        boolean inPetReaction = entityMaid.animationId == PETREACTION_ANIM_ID
                || entityMaid.animationId == PETREACTION_HOLD_ANIM_ID;
        // Pet reaction and its hold variant keep walk, sit, chair and idle, the widest allowance
        // among the id rules.
        if (inPetReaction) {
            if ("walk".equals(animName) || "sit".equals(animName) || "chair".equals(animName) || "idle".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // Head pat of another keeps walk, sit and chair, but not idle.
        if (entityMaid.animationId == HEADPATOTHER_ANIM_ID) {
            if ("walk".equals(animName) || "sit".equals(animName) || "chair".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // 更多表情进行中：禁止 idle，其余动作照常
        if (MoreExpressionAnimClient.isMoreExpressionActive(entityMaid)) {
            // Because this branch returns before the id checks that follow, an active expression
            // skips them. For example, during RESTWITHYOU with an expression active, only idle is
            // vetoed.
            if ("idle".equals(animName)) {
                return (m, e) -> false;
            }
            return original;
        }

        // rest_with_you / sit_with_you：期间禁止所有原版动作
        boolean inRestWithYou = entityMaid.animationId == RESTWITHYOU_ANIM_ID;
        boolean inSitWithYou = entityMaid.animationId == SITWITHYOU_ANIM_ID;
        // Rest-with-you and sit-with-you veto every base state.
        if (inRestWithYou || inSitWithYou) {
            return (m, e) -> false;
        }
        // sleepwithyou1-8：期间禁止所有原版动作
        boolean inSleepWithYou = entityMaid.animationId >= SLEEPWITHYOU1_ANIM_ID && entityMaid.animationId <= SLEEPWITHYOU8_ANIM_ID;
        // The 144–151 range check vetoes every base state for all eight sleep ids.
        if (inSleepWithYou) {
            return (m, e) -> false;
        }
        
        // hang_by_hook（152）/ struggle（153）：期间禁止所有原版动作
        boolean inHangByHook = entityMaid.animationId == HANG_BY_HOOK_ANIM_ID;
        boolean inStruggle = entityMaid.animationId == STRUGGLE_ANIM_ID;
        // Hook and struggle veto every base state, as do mercy and hangtype below.
        if (inHangByHook || inStruggle) {
            return (m, e) -> false;
        }
        
        // mercy（154）：期间禁止所有原版动作
        if (entityMaid.animationId == MERCY_ANIM_ID) {
            return (m, e) -> false;
        }
        
        // hangtype（155）：期间禁止所有原版动作
        if (entityMaid.animationId == HANG_TYPE_ANIM_ID) {
            return (m, e) -> false;
        }

        // 雷雨安抚（115）：仅保留 walk/sit/chair
        if (entityMaid.animationId == THUNDER_COMFORT_ANIM_ID) {
            // Thunder comfort keeps walk, sit and chair.
            if ("walk".equals(animName) || "sit".equals(animName) || "chair".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // 绳索迷路（156）：仅保留 walk/sit/idle/swim/swim_stand
        if (entityMaid.animationId == LEASH_GAME_LOST_ANIM_ID) {
            // The leash-lost id keeps walk, sit, idle and both swim states, so a leashed, lost
            // maid can still move.
            if ("walk".equals(animName) || "sit".equals(animName) || "idle".equals(animName)
                    || "swim".equals(animName) || "swim_stand".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // lost 动画（158-161）：仅保留 walk/sit/idle/swim/swim_stand
        if (entityMaid.animationId == LOST1_ANIM_ID || entityMaid.animationId == LOST2_ANIM_ID
                || entityMaid.animationId == LOST3_ANIM_ID || entityMaid.animationId == LOST4_ANIM_ID) {
            // The four lost ids use the same five-state allowance as the leash-lost id.
            if ("walk".equals(animName) || "sit".equals(animName) || "idle".equals(animName)
                    || "swim".equals(animName) || "swim_stand".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // raoming 动画：禁止所有原版动作
        if (entityMaid.animationId == RAOMING1_ANIM_ID || entityMaid.animationId == RAOMING2_ANIM_ID || entityMaid.animationId == RAOMING3_ANIM_ID) {
            // The three raoming ids veto every base state.
            return (m, e) -> false;
        }

        // painfulbeg 动画：仅允许走路和坐下动作
        if (entityMaid.animationId == PAINFULBEG_ANIM_ID) {
            // Painful beg keeps only walk and sit.
            if ("walk".equals(animName) || "sit".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // lostbell3（169）：禁止所有原版动作
        if (entityMaid.animationId == LOSTBELL3_ANIM_ID) {
            // This branch comes before the group rule below, so 169 always ends here and never
            // reaches the walk/sit allowance.
            return (m, e) -> false;
        }

        // 其余 lostbell 动画：仅允许走路和坐下动作
        if (entityMaid.animationId == LOSTBELL1_ANIM_ID || entityMaid.animationId == LOSTBELL2_ANIM_ID || entityMaid.animationId == LOSTBELL3_ANIM_ID || entityMaid.animationId == LOSTBELL4_ANIM_ID || entityMaid.animationId == LOSTBELL5_ANIM_ID || entityMaid.animationId == LOSTBELL6_ANIM_ID) {
            // Lostbell ids other than 169 keep only walk and sit.
            if ("walk".equals(animName) || "sit".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // pullbackbell 动画：仅允许走路和坐下动作
        if (entityMaid.animationId == PULLBACKBELL_ANIM_ID) {
            if ("walk".equals(animName) || "sit".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // 睡眠中断绳索：仅允许走路、坐下和睡觉动作
        if (entityMaid.animationId == INTERRUPT_SLEEP_ROPE_ANIM_ID) {
            // The interrupted-sleep rope keeps walk, sit and sleep, which lets a sleep pose
            // continue under the rope.
            if ("walk".equals(animName) || "sit".equals(animName) || "sleep".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // 甩水 / 好烫：仅允许走路和坐下动作
        if (entityMaid.animationId == SHAKEWATER_ANIM_ID || entityMaid.animationId == SOHOT_ANIM_ID) {
            // Shake-water and so-hot keep only walk and sit.
            if ("walk".equals(animName) || "sit".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // 梳毛动画（201-208）：禁止所有原版动作
        if (entityMaid.animationId >= BRUSH0_ANIM_ID && entityMaid.animationId <= BRUSHEARHAPPY_ANIM_ID) {
            // The 201–208 range check vetoes every base state during brushing.
            return (m, e) -> false;
        }

        // 牵手：仅允许走路动作
        if (entityMaid.animationId == HOLDHAND_LEFT_ANIM_ID || entityMaid.animationId == HOLDHAND_RIGHT_ANIM_ID) {
            // During hand-holding only walk is kept, not sit.
            if ("walk".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // 求梳请求与结果：仅允许走路和坐下动作
        if (entityMaid.animationId == BEGFORBRUSH1_ANIM_ID
                || entityMaid.animationId == BEGFORBRUSH2_ANIM_ID
                || entityMaid.animationId == BRUSHFAIL_ANIM_ID) {
            // The beg-for-brush and brush-fail ids keep walk and sit.
            if ("walk".equals(animName) || "sit".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // 夜袭：禁止所有原版动作
        if (entityMaid.animationId == NIGHTRAID_ANIM_ID || entityMaid.animationId == NIGHTRAID2_ANIM_ID) {
            // The two night raid ids veto every base state.
            return (m, e) -> false;
        }

        // 呈递礼物：仅允许走路和坐下动作
        if (entityMaid.animationId == GIFT_ANIM_ID) {
            // Gift keeps walk and sit.
            if ("walk".equals(animName) || "sit".equals(animName)) {
                return original;
            }
            return (m, e) -> false;
        }

        // Ids with no rule above, such as PET_HEAD, HUG, KUN, CHOKE, SNEAK or GOHEI_DANCE, leave
        // every base predicate as it is unless pullwb or an expression was active.
        return original;
    }
}
