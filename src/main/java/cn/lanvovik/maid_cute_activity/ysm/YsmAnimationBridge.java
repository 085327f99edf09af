/*
 * Plays this mod's animation clips on Yes Steve Model bones by calling YSM methods through
 * reflection, and only when YSM reports exactly the verified version. The caller is expected to
 * pair the two public hooks: after writes sampled channel values into the bones and records each
 * overwritten value in SAVED, and before, on the next call, restores those values so YSM's own
 * state is left as it was. after chooses a clip from the maid's animationId (main animation) or
 * from the client overlay checks, and times it with a per-animatable Playing entry. Clips are
 * parsed once per resource manager and cached. Any reflection failure disables the bridge for
 * good.
 */
package cn.lanvovik.maid_cute_activity.ysm;

import cn.lanvovik.maid_cute_activity.AfraidWeaponAnimClient;
import cn.lanvovik.maid_cute_activity.CirclewbAnimClient;
import cn.lanvovik.maid_cute_activity.MoreExpressionAnimClient;
import cn.lanvovik.maid_cute_activity.PullwbAnimClient;
import cn.lanvovik.maid_cute_activity.ScareAnimClient;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitAttribute;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.fml.ModList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector3f;

/**
 * Applies this mod's GeckoLib {@code .animation.json} clips onto Yes Steve Model
 * bones through reflection, for a verified YSM version only.
 */
public final class YsmAnimationBridge {
    private static final Logger LOG = LogManager.getLogger();
    private static final String YSM_PACKAGE = "com.elfmcys.yesstevemodel.";
    /**
     * Compared with equals, so any other YSM version string, including a newer one, disables the
     * bridge in initialize.
     */
    private static final String VERIFIED_YSM_VERSION = "2.6.5-neoforge+mc1.21.1";
    /**
     * Entry i names both the getter and the float setter of bone component i; GET and SET are
     * filled from it in this order.
     */
    private static final String[] COMPONENTS = {
            "oOo0OO0O0o000OO0O000oo0o", "oOoo00O0o0oO0o0oO00OO0O0", "OO000o0ooOooooOOOOO0Ooo0",
            "OOo0o0000Ooo0o00OO0oOOoO", "Oo0O0OoOo0O0oOoo0000O0oO", "O0o0OoOOooOo0O0OOoo0Oo00",
            "OoooO0OO0000O00oo0Oo00OO", "oOOO00ooO0oOOoOOo0OoOOOo", "ooOooOO0oO00o00o0o0oOOoO"};

    /**
     * Seated actions whose root-position bones keep their second position axis, so a clip does not
     * move the seated maid's height.
     */
    private static final Set<String> SEATED_ACTIONS = Set.of("maidsit", "sitwithyou", "restwithyou");
    private static final Set<String> ROOT_POSITION_BONES = Set.of("root", "mroot", "mallbody", "allbody");

    private record AnimRef(String file, String name) {}

    /**
     * Maps a maid animationId to the clip file and clip name; several ids reuse one clip, for
     * example 104 and 107.
     */
    private static final Map<Integer, AnimRef> REG = new HashMap<>();

    private static void reg(int id, String file, String name) {
        REG.put(id, new AnimRef(file, name));
    }

    static {
        reg(100, "newidle.animation.json", "hi");
        reg(101, "newidle.animation.json", "gudu");
        reg(102, "newidle.animation.json", "maidsit");
        reg(103, "newidle.animation.json", "baotou");
        reg(104, "newidle.animation.json", "yaowb");
        reg(105, "pet_head.animation.json", "pet_head");
        reg(106, "hug.animation.json", "hug");
        reg(107, "newidle.animation.json", "yaowb");
        reg(108, "kun.animation.json", "kun");
        reg(111, "moreanime.animation.json", "tastetail");
        reg(112, "moreanime.animation.json", "eattail");
        reg(113, "etail.animation.json", "etail");
        reg(118, "choke.animation.json", "choke");
        reg(120, "more.animation.json", "cleanwb");
        reg(122, "sneak.animation.json", "sneak");
        reg(125, "fumowb.animation.json", "fumowb");
        reg(126, "moredance.animation.json", "dance1");
        reg(127, "moredance.animation.json", "dance2");
        reg(128, "moredance.animation.json", "dance3");
        reg(129, "moredance.animation.json", "dance4");
        reg(130, "moredance.animation.json", "dance5");
        reg(131, "moredance.animation.json", "dance6");
        reg(132, "moredance.animation.json", "dance7");
        reg(133, "moredance.animation.json", "dance8");
        reg(134, "zhaoji.animation.json", "zhaoji");
        reg(135, "haiqi.animation.json", "haiqi");
        reg(136, "laowupose.animation.json", "laowupose");
        reg(138, "jijiji.animation.json", "jijiji");
        reg(139, "flatten.animation.json", "flatten");
        reg(141, "pullear.animation.json", "pullear");
        reg(142, "restwithyou.animation.json", "restwithyou");
        reg(143, "sitwithyou.animation.json", "sitwithyou");
        reg(144, "sleepwithyou.animation.json", "sleepwithyou1");
        reg(145, "sleepwithyou.animation.json", "sleepwithyou2");
        reg(146, "sleepwithyou.animation.json", "sleepwithyou3");
        reg(147, "sleepwithyou.animation.json", "sleepwithyou4");
        reg(148, "sleepwithyou.animation.json", "sleepwithyou5");
        reg(149, "sleepwithyou.animation.json", "sleepwithyou6");
        reg(150, "sleepwithyou.animation.json", "sleepwithyou7");
        reg(151, "sleepwithyou.animation.json", "sleepwithyou8");
        reg(152, "hangbyhook.animation.json", "hangbyhook");
        reg(153, "struggle.animation.json", "struggle");
        reg(154, "mercy.animation.json", "mercy");
        reg(155, "hangtype.animation.json", "hangtype");
        reg(156, "rope.animation.json", "rope");
        reg(158, "lost.animation.json", "lost1");
        reg(159, "lost.animation.json", "lost2");
        reg(160, "lost.animation.json", "lost3");
        reg(161, "lost.animation.json", "lost4");
        reg(162, "raoming.animation.json", "raoming1");
        reg(163, "raoming.animation.json", "raoming2");
        reg(164, "raoming.animation.json", "raoming3");
        reg(166, "painfulbeg.animation.json", "painfulbeg");
        reg(167, "lostbell.animation.json", "lostbell1");
        reg(168, "lostbell.animation.json", "lostbell2");
        reg(169, "lostbell.animation.json", "lostbell3");
        reg(170, "lostbell.animation.json", "lostbell4");
        reg(171, "lostbell.animation.json", "lostbell5");
        reg(172, "lostbell.animation.json", "lostbell6");
        reg(173, "pullbackbell.animation.json", "pullbackbell");
        reg(174, "rope.animation.json", "rope");
        reg(177, "petreaction.animation.json", "petreaction");
        reg(178, "petreaction.animation.json", "petreactionhold");
        reg(179, "headpatother.animation.json", "headpatother");
        reg(189, "shakewater.animation.json", "shakewater");
        reg(190, "sohot.animation.json", "sohot");
        reg(191, "slap.animation.json", "slap1");
        reg(192, "slap.animation.json", "slap2");
        reg(193, "slapleft.animation.json", "slapleft1");
        reg(194, "slapleft.animation.json", "slapleft2");
        reg(195, "wbhurt.animation.json", "wbhurt");
        reg(211, "nightraid.animation.json", "nightraid1");
        reg(215, "nightraid.animation.json", "nightraid2");
        reg(216, "gift.animation.json", "gift1");
    }

    private static Method mEntity, mModel, mBones, mName, mBind;
    /**
     * Indexed by component 0 to 8, which is a channel's offset plus an axis 0 to 2.
     */
    private static final Method[] GET = new Method[9];
    private static final Method[] SET = new Method[9];
    private static boolean initialized;
    private static boolean disabled;
    /**
     * Weak keys let entries vanish with their animatable, so a renderer that is dropped never
     * leaks saved bone values.
     */
    private static final Map<Object, List<Saved>> SAVED = new WeakHashMap<>();
    /**
     * Keeps each animatable's current clip key, start time and Molang context across frames, so
     * overlay clips keep running instead of restarting every frame.
     */
    private static final Map<Object, Playing> PLAYING = new WeakHashMap<>();

    private record Saved(Object bone, int component, float value) {}

    private static final class Playing {
        final long start;
        final String key;
        final YsmMolang.Ctx ctx = new YsmMolang.Ctx();
        Playing(long s, String k) { start = s; key = k; }
    }

    private static final Map<String, YsmAnimationClip> CLIP_CACHE = new HashMap<>();
    /**
     * Negative cache, so a clip that failed to load is not read again every frame until resources
     * reload.
     */
    private static final Set<String> CLIP_MISSING = new HashSet<>();
    private static ResourceManager resourceManager;

    private YsmAnimationBridge() {}

    private static boolean initialize() {
        // Checked before initialized, so once fail has run no later call tries reflection again.
        if (disabled) return false;
        if (initialized) return true;
        try {
            // When the mod is absent the lookup gives an empty version, which fails the equality
            // check below and disables the bridge.
            String version = ModList.get().getModContainerById("yes_steve_model")
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("");
            if (!VERIFIED_YSM_VERSION.equals(version)) {
                disabled = true;
                LOG.warn("YSM animation bridge disabled for unverified version {}", version);
                return false;
            }
            // A missing class or method throws here, and fail disables the bridge while YSM keeps
            // rendering normally.
            Class<?> base = Class.forName(YSM_PACKAGE + "OoO0oo0o0o0oOoo0oOOO0Ooo");
            Class<?> runtime = Class.forName(YSM_PACKAGE + "o0ooO0ooO00oo0o00Oo00000");
            Class<?> bone = Class.forName(YSM_PACKAGE + "ooOO0OoOoO0o0o00oO0oo00o");
            mEntity = base.getMethod("ooo00OoO00OOOO0oOooOo0Oo");
            mModel = base.getMethod("O00OOOo00Oo0OO0000oOo0oo");
            mBones = runtime.getMethod("OO000o0ooOooooOOOOO0Ooo0");
            mName = bone.getMethod("OOO0oooOOo00OOooo0OooOOo");
            mBind = bone.getMethod("O0OO0O0o00o0o00oOoO0o0oO");
            for (int i = 0; i < 9; i++) {
                GET[i] = bone.getMethod(COMPONENTS[i]);
                SET[i] = bone.getMethod(COMPONENTS[i], float.class);
            }
            initialized = true;
            return true;
        } catch (LinkageError | ReflectiveOperationException e) {
            fail(e);
            return false;
        }
    }

    private static void fail(Throwable e) {
        // Logs only the first failure; later failures just keep the flag set.
        if (!disabled) LOG.error("Disabling YSM animation bridge; retaining original YSM rendering", e);
        disabled = true;
    }

    /** Restores the bone values overwritten by the previous {@link #after} call, in reverse order. */
    public static void before(Object animatable) {
        // Removed rather than read, so each saved list is restored at most once.
        List<Saved> saved = SAVED.remove(animatable);
        if (saved == null) return;
        try {
            // Reverse order matters when two channels wrote the same bone component: the first
            // recorded value, the true original, is written last.
            for (int i = saved.size() - 1; i >= 0; i--) {
                Saved value = saved.get(i);
                SET[value.component].invoke(value.bone, value.value);
            }
        } catch (RuntimeException | ReflectiveOperationException e) {
            fail(e);
        }
    }

    /** Applies each affected bone's authored offset/rotation/scale and records its prior values. */
    public static void after(Object animatable, float partialTick) {
        if (!initialize()) return;
        try {
            // Non-maid entities return before SAVED is touched, so before has nothing to restore
            // for them.
            if (!(mEntity.invoke(animatable) instanceof EntityMaid maid)) return;
            int animId = maid.animationId;
            AnimRef ref = REG.get(animId);
            // A registered id counts as the main animation only while animationRecordTime is
            // positive; otherwise the overlay checks may supply a clip.
            boolean mainAnimation = ref != null && maid.animationRecordTime > 0L;
            if (!mainAnimation) ref = overlayRef(maid);
            if (ref == null) {
                // Dropping the Playing entry means the next overlay starts its timing from zero.
                PLAYING.remove(animatable);
                return;
            }
            Object runtime = mModel.invoke(animatable);
            if (runtime == null) return;
            YsmAnimationClip clip = clipFor(ref);
            if (clip == null) {
                PLAYING.remove(animatable);
                return;
            }

            String key = ref.file + "#" + ref.name;
            long now = System.currentTimeMillis();
            Playing playing = PLAYING.get(animatable);
            long start;
            // Main animations use the maid's own start time; overlays keep their start while the
            // same clip key stays active and otherwise start now.
            if (mainAnimation) start = maid.animationRecordTime;
            else start = playing != null && playing.key.equals(key) ? playing.start : now;
            // A change of clip or start time replaces the entry, which also gives the Molang
            // expressions a fresh context.
            if (playing == null || !playing.key.equals(key) || playing.start != start) {
                playing = new Playing(start, key);
                PLAYING.put(animatable, playing);
            }
            YsmMolang.Ctx ctx = playing.ctx;
            updateContext(maid, ctx);
            long elapsedMs = now - start;
            // Clamped at zero so a start time later than now samples the first frame. Example: a
            // looping 2.0 s clip after 4500 ms plays at 4.5 % 2.0 = 0.5 s; a non-looping one stops
            // at its length.
            double seconds = Math.max(0.0, elapsedMs / 1000.0);
            if (clip.loop) seconds = clip.length > 0.0 ? seconds % clip.length : 0.0;
            else seconds = Math.min(clip.length, seconds);
            ctx.animTime = seconds;

            Map<String, Object> byName = new HashMap<>();
            Map<String, Object> byNormalizedName = new HashMap<>();
            Map<?, ?> boneMap = (Map<?, ?>) mBones.invoke(runtime);
            for (Object bone : boneMap.values()) {
                String boneName = (String) mName.invoke(bone);
                byName.put(boneName, bone);
                // putIfAbsent keeps the first bone met when two names differ only in case.
                byNormalizedName.putIfAbsent(boneName.toLowerCase(Locale.ROOT), bone);
            }
            // Lets clip channels written for MRoot drive MAllBody on models that have no MRoot
            // bone.
            if (!byName.containsKey("MRoot") && byName.containsKey("MAllBody")) {
                byName.put("MRoot", byName.get("MAllBody"));
            }

            List<Saved> saved = new ArrayList<>();
            // Registered before applyClip, so if it throws partway the catch block's before call
            // restores the values written so far.
            SAVED.put(animatable, saved);
            applyClip(ref, clip, seconds, byName, byNormalizedName, saved, ctx);
        } catch (LinkageError | Exception e) {
            // Undoes any partial writes before the bridge disables itself.
            before(animatable);
            fail(e);
        }
    }

    /** Picks an overlay animation, in priority order, when no registered main animation is playing. */
    private static AnimRef overlayRef(EntityMaid maid) {
        // The first active overlay wins, in this order; an expression overlay with a null or empty
        // chosen name falls through to the afraid check.
        if (ScareAnimClient.isScareActive(maid)) return new AnimRef("scare.animation.json", "scare");
        if (PullwbAnimClient.isPullwbActive(maid)) return new AnimRef("pullwb.animation.json", "pullwb");
        if (CirclewbAnimClient.isCirclewbActive(maid)) return new AnimRef("circlewb.animation.json", "circlewb");
        if (MoreExpressionAnimClient.isMoreExpressionActive(maid)) {
            String name = MoreExpressionAnimClient.getChosenAnimName(maid);
            if (name != null && !name.isEmpty()) return new AnimRef("expression.animation.json", name);
        }
        if (AfraidWeaponAnimClient.isAfraidWeaponActive(maid)) return new AnimRef("afraid.animation.json", "afraid");
        return null;
    }

    /**
     * Copies the maid state that the clip's Molang expressions read; it is refreshed every frame
     * before sampling.
     */
    private static void updateContext(EntityMaid maid, YsmMolang.Ctx ctx) {
        ctx.health = maid.getHealth();
        ctx.maxHealth = maid.getMaxHealth();
        ctx.hurtTime = maid.hurtTime;
        ctx.inWater = maid.isInWater() ? 1.0 : 0.0;
        ctx.inWaterOrRain = maid.isInWaterOrRain() ? 1.0 : 0.0;
        ctx.sitting = maid.isMaidInSittingPose() ? 1.0 : 0.0;
        ctx.headPitch = maid.getXRot();
        ctx.headYaw = netHeadYaw(maid);

        // A maid with no hunger attribute reports 20 as its food level.
        double food = 20.0;
        AttributeInstance hunger = maid.getAttribute(InitAttribute.MAID_HUNGER);
        if (hunger != null) food = hunger.getValue();
        ctx.foodLevel = food;
    }

    private static double netHeadYaw(EntityMaid maid) {
        // Wraps the head-to-body yaw difference into [-180, 180). Example: head 350, body 10 gives
        // 340; floor(340 / 360 + 0.5) = 1, so yaw becomes -20.
        float yaw = maid.yHeadRot - maid.yBodyRot;
        yaw -= (float) Math.floor(yaw / 360.0F + 0.5) * 360.0F;
        if (yaw < -180.0F) yaw += 360.0F;
        if (yaw >= 180.0F) yaw -= 360.0F;
        return yaw;
    }

    private static void applyClip(AnimRef ref, YsmAnimationClip clip, double seconds,
            Map<String, Object> byName, Map<String, Object> byNormalizedName,
            List<Saved> saved, YsmMolang.Ctx ctx) throws ReflectiveOperationException {
        for (YsmAnimationClip.Channel channel : clip.channels) {
            // An exact name is tried first, then a case-insensitive match; channels whose bone the
            // model lacks are skipped.
            Object bone = byName.get(channel.bone);
            if (bone == null) bone = byNormalizedName.get(channel.bone.toLowerCase(Locale.ROOT));
            if (bone == null) continue;

            float[] values = channel.sample(seconds, ctx);
            // Only offset-0 channels read the bind-pose vector and add to it in radians; channels
            // at other offsets write the sampled values directly.
            Vector3f initial = channel.offset == 0 ? (Vector3f) mBind.invoke(bone) : null;
            boolean preserveSeatHeight = channel.offset == 3
                    && SEATED_ACTIONS.contains(ref.name)
                    && ROOT_POSITION_BONES.contains(channel.bone.toLowerCase(Locale.ROOT));
            for (int axis = 0; axis < 3; axis++) {
                // Skipping this axis leaves the bone's current value in place and records nothing
                // for it.
                if (preserveSeatHeight && axis == 1) continue;
                int component = channel.offset + axis;
                // The value is recorded before each write, so before can put it back.
                saved.add(new Saved(bone, component,
                        ((Number) GET[component].invoke(bone)).floatValue()));
                float value = values[axis];
                if (initial != null) {
                    // Degrees become radians added to the bind value, with the first two axes
                    // negated. Example: bind 0.1 and 90 degrees on axis 0 give 0.1 - 1.5708 =
                    // -1.4708.
                    value = initial.get(axis)
                            + (float) Math.toRadians(value) * (axis == 2 ? 1 : -1);
                }
                SET[component].invoke(bone, value);
            }
        }
    }

    private static YsmAnimationClip clipFor(AnimRef ref) {
        Minecraft mc = Minecraft.getInstance();
        ResourceManager resources = mc.getResourceManager();
        // A new resource manager instance, for example after a resource reload, clears both caches
        // so the next lookups read the new files.
        if (resources != resourceManager) {
            CLIP_CACHE.clear();
            CLIP_MISSING.clear();
            resourceManager = resources;
        }
        String key = ref.file + "#" + ref.name;
        YsmAnimationClip cached = CLIP_CACHE.get(key);
        if (cached != null) return cached;
        if (CLIP_MISSING.contains(key)) return null;

        YsmAnimationClip clip = null;
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", "geckolib/animations/" + ref.file);
        try {
            // A missing file throws here, and a JSON root that is not an object throws on the next
            // read; both are caught and logged at debug level.
            Resource resource = resources.getResource(location).orElseThrow();
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root != null && root.has("animations")) {
                    clip = YsmAnimationClip.parse(root.getAsJsonObject("animations"), ref.name);
                }
            }
        } catch (Exception e) {
            LOG.debug("YSM bridge could not load animation {} from {}", ref.name, location, e);
        }
        // Failures are cached as missing, so the file is not read again until the resource manager
        // changes.
        if (clip == null) CLIP_MISSING.add(key);
        else CLIP_CACHE.put(key, clip);
        return clip;
    }
}
