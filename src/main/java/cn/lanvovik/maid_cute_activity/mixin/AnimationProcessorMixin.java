/*
 * Redirects two calls inside GeckoLib's AnimationProcessor.tickAnimation for maid entities. The
 * first replaces each controller's bone animation queue list with a filtered copy, leaving out the
 * bones that a rule-chosen set names, so that controller stops driving those bones. The rules
 * cover brush tails, lostbell6 legs and body, and the arm and expression bones used while leashed.
 * The second redirect overwrites the scale of bow, FOX and AllBody snapshots, based on
 * MaidBellClient and FoxTotemClient state, before committing them. Both redirects find the maid
 * through the shadowed animatable field.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.FoxTotemClient;
import cn.lanvovik.maid_cute_activity.MaidBellClient;
import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.client.entity.GeckoMaidEntity;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.keyframe.BoneAnimationQueue;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.AnimationProcessor;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.IBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.snapshot.BoneTopLevelSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AnimationProcessor.class, remap = false)
public abstract class AnimationProcessorMixin {
    @Shadow
    private AnimatableEntity animatable;
    private static final int FLATTEN_ANIM_ID = 139;
    private static final int LEASH_GAME_LOST_ANIM_ID = 156;
    private static final int MAIDSIT_ANIM_ID = 102;
    private static final int LOSTBELL6_ANIM_ID = 172;
    /**
     * 201 and 208 are the inclusive bounds of the brush range checked in maidActivity$armsToDrop.
     */
    private static final int BRUSH0_ANIM_ID = 201;
    private static final int BRUSHEARHAPPY_ANIM_ID = 208;

    /** 栓绳时 flatten 动画播放期间，从 misc 控制器中丢弃的手臂骨骼。 */
    private static final Set<String> FLATTEN_ARM_BONES = Set.of("LeftArm", "RightArm", "LeftArm2", "RightArm2");
    /** 栓绳时 maidsit 坐下动画播放期间，从 main 控制器中丢弃的手臂骨骼。 */
    private static final Set<String> MAIDSIT_ARM_BONES = Set.of("LeftArm", "RightArm", "LeftForeArm", "RightForeArm", "Arm");
    /** 栓绳时与其他动画共存期间，从 misc / main 控制器中丢弃的手臂与表情骨骼。 */
    private static final Set<String> GAME_LOST_BONES = Set.of(
            "LeftArm", "RightArm", "LeftForeArm", "RightForeArm", "Arm", "EyeBrow",
            "Eyelid", "RightEyePublic", "LeftEyePublic", "kongju", "bone17", "Ear", "Left_ear",
            "Right_ear", "weixiao");

    /** lostbell6 动画播放期间，从 misc 控制器中丢弃的腿部与身体骨骼。 */
    private static final Set<String> LOSTBELL6_LEG_BODY_BONES = Set.of(
            "LeftLeg", "RightLeg", "LeftLowerLeg", "RightLowerLeg", "LeftFoot", "RightFoot",
            "Leg", "UpBody", "DownBody", "AllBody2", "MAllbody");

    /**
     * 构建刷毛动画期间丢弃的尾巴骨骼集合：Tail 以及 Tail1 ~ Tail63。
     */
    private static Set<String> maidActivity$buildBrushTailBones() {
        Set<String> set = new HashSet<>();
        set.add("Tail");
        // Gives 64 names in total: Tail plus Tail1 to Tail63.
        for (int i = 1; i <= 63; i++) {
            set.add("Tail" + i);
        }
        return set;
    }

    /**
     * Built once when the class initializes and shared by every processor.
     */
    private static final Set<String> BRUSH_TAIL_BONES = maidActivity$buildBrushTailBones();

    /**
     * 过滤掉需要丢弃的骨骼的动画队列，以免该控制器的动画叠加到这些骨骼上。
     */
    @Redirect(method = "tickAnimation", at = @At(value = "INVOKE", target = "Lcom/github/tartaricacid/touhoulittlemaid/geckolib3/core/controller/AnimationController;getBoneAnimationQueues()Ljava/util/List;"), remap = false)
    private List<BoneAnimationQueue> maidActivity$dropOverriddenArmBones(AnimationController<?> controller) {
        // The original call is kept, and tickAnimation iterates whatever list this method returns
        // in its place.
        List<BoneAnimationQueue> queues = controller.getBoneAnimationQueues();
        Set<String> toDrop = maidActivity$armsToDrop(controller);
        // With nothing to drop, the controller's own list is returned unchanged without a copy.
        if (toDrop == null || toDrop.isEmpty()) {
            return queues;
        }
        // The filtering is done on a new list, so the controller's own queues stay intact and the
        // filtering is repeated every tick.
        List<BoneAnimationQueue> filtered = new ArrayList<>(queues.size());
        for (BoneAnimationQueue boneAnimation : queues) {
            IBone bone = boneAnimation.topLevelSnapshot.bone;
            // Queues whose snapshot has no bone are always kept.
            if (bone != null && toDrop.contains(bone.getName())) {
                continue;
            }
            filtered.add(boneAnimation);
        }
        return filtered;
    }

    /**
     * 返回当前控制器需要丢弃的骨骼集合。
     * @return {@code null} 表示不丢弃任何骨骼
     */
    private Set<String> maidActivity$armsToDrop(AnimationController<?> controller) {
        // Any animatable other than a GeckoMaidEntity wrapping an EntityMaid falls through to
        // null, so its queues are not filtered.
        if ((Object) this.animatable instanceof GeckoMaidEntity<?> geckoMaid) {
            IMaid maid = geckoMaid.getMaid();
            if (maid instanceof EntityMaid entityMaid) {
                // 刷毛动画（201 ~ 208）播放时，pre_parallel 系列控制器不驱动尾巴
                String preName = controller.getName();
                // The first matching rule wins. The brush and lostbell6 rules apply whether or not
                // the maid is leashed; for example, ID 205 drops tail bones from every controller
                // whose name starts with pre_parallel.
                if (preName != null && preName.startsWith("pre_parallel")
                        && entityMaid.animationId >= BRUSH0_ANIM_ID
                        && entityMaid.animationId <= BRUSHEARHAPPY_ANIM_ID) {
                    return BRUSH_TAIL_BONES;
                }

                // lostbell6 播放时，misc 控制器不驱动腿部与身体
                if ("misc".equals(controller.getName()) && entityMaid.animationId == LOSTBELL6_ANIM_ID) {
                    return LOSTBELL6_LEG_BODY_BONES;
                }
                // 以下规则只在栓绳功能开启且女仆被栓住时生效
                boolean coexist = ModConfig.CONFIG.leashEnabled.get() && entityMaid.isLeashed();
                // Every rule below needs both the leash config and an actual leash.
                if (!coexist) return null;

                String controllerName = controller.getName();
                // For example, a leashed maid playing 139 loses its arm queues from misc, while
                // main still drives the arms.
                if ("misc".equals(controllerName) && entityMaid.animationId == FLATTEN_ANIM_ID) {
                    return FLATTEN_ARM_BONES;
                }
                if ("main".equals(controllerName) && entityMaid.animationId == MAIDSIT_ANIM_ID) {
                    return MAIDSIT_ARM_BONES;
                }

                // When the maid is not begging, ID 156 falls through to the next check, which
                // excludes 156, so nothing is dropped.
                if ("misc".equals(controllerName) && entityMaid.animationId == LEASH_GAME_LOST_ANIM_ID && entityMaid.isBegging()) {
                    return GAME_LOST_BONES;
                }
                // For example, a leashed maid on ID 130 loses GAME_LOST_BONES from both
                // controllers. ID 102 on main already returned MAIDSIT_ARM_BONES above, but 102 on
                // misc lands here and also gets GAME_LOST_BONES.
                if (("misc".equals(controllerName) || "main".equals(controllerName)) && maidActivity$isCoexist(entityMaid)) {
                    return GAME_LOST_BONES;
                }
            }
        }
        return null;
    }

    /**
     * 当前动画 ID 不在排除列表中时返回 {@code true}；0、1 以及列出的 ID 返回 {@code false}。
     */
    private boolean maidActivity$isCoexist(EntityMaid entityMaid) {
        int id = entityMaid.animationId;
        // IDs 0 and 1 never count as coexisting.
        if (id == 0 || id == 1) return false;
        // The IDs listed below return false, and every other ID returns true.
        switch (id) {
            case 105:
            case 106:
            case 109:
            case 110:
            case 114:
            case 115:
            case 118:
            case 120:
            case 124:
            case 125:
            case 134:
            case 135:
            case 136:
            case 141:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
                return false;
            default:
                return true;
        }
    }

    /**
     * 提交骨骼快照前调整缩放：铃铛取下时隐藏 bow；狐狸形态时显示 FOX、隐藏 AllBody。
     */
    @Redirect(
        method = "tickAnimation",
        at = @At(value = "INVOKE",
                 target = "Lcom/github/tartaricacid/touhoulittlemaid/geckolib3/core/snapshot/BoneTopLevelSnapshot;commit()V"),
        remap = false)
    private void maidActivity$bowScaleToZero(BoneTopLevelSnapshot snapshot) {
        // Snapshots without a bone go straight to commit with their values unchanged.
        if (snapshot.bone != null) {
            String boneName = snapshot.bone.getName();
            if ((Object) this.animatable instanceof GeckoMaidEntity<?> geckoMaid) {
                IMaid maid = geckoMaid.getMaid();
                if (maid instanceof EntityMaid entityMaid) {
                    // The bow rule is checked first; the else means a bow that is being hidden
                    // never reaches the fox rule. Both lookups are keyed by the entity's int ID,
                    // not its UUID.
                    if ("bow".equals(boneName) && MaidBellClient.isBowScaled(entityMaid.getId())) {
                        snapshot.scaleValueX = 0;
                        snapshot.scaleValueY = 0;
                        snapshot.scaleValueZ = 0;
                    } else if (FoxTotemClient.isFoxForm(entityMaid.getId())) {
                        if ("FOX".equals(boneName)) {
                            snapshot.scaleValueX = 1;
                            snapshot.scaleValueY = 1;
                            snapshot.scaleValueZ = 1;
                        } else if ("AllBody".equals(boneName)) {
                            snapshot.scaleValueX = 0;
                            snapshot.scaleValueY = 0;
                            snapshot.scaleValueZ = 0;
                        }
                    }
                }
            }
        }
        // Reached on every path, so each snapshot is still committed exactly once.
        snapshot.commit();
    }
}
