/*
 * Injects three extra GeckoLib animations, fumowb, zhaoji and haiqi, into the client-side
 * animation file of whichever model is being animated, when that file lacks them. Each ensure
 * method reads the current AnimationFile for the entity's animation location from GeckoLibCache
 * and compares it by identity with the file recorded last time. When the file differs, it adds the
 * missing animation in place. Each animation is parsed once from this mod's own JSON resource and
 * then reused. Each animation name keeps its own set and map of tracked locations, so the three
 * kinds are injected independently.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 客户端动画注入：为缺少 fumowb/zhaoji/haiqi 动画的模型注入缺失动画。
 * 使用 GeckoLibCache.getAnimations() 获取 AnimationFile，
 * 以及 JsonAnimationUtils.deserializeJsonToAnimation 反序列化动画。
 */
public final class TailPullInteractionAnimClient {

    /** 动画类型：fumowb */
    public static final int ANIM_TYPE_FUMOWB = 0;
    /** 动画类型：zhaoji */
    public static final int ANIM_TYPE_ZHAOJI = 1;
    /** 动画类型：haiqi */
    public static final int ANIM_TYPE_HAIQI = 2;

    /**
     * Each name is used twice: as the key looked up and inserted in the AnimationFile, and as the
     * key read from the "animations" object of the matching JSON resource.
     */
    private static final String ANIM_NAME_FUMOWB = "fumowb";
    private static final String ANIM_NAME_ZHAOJI = "zhaoji";
    private static final String ANIM_NAME_HAIQI = "haiqi";

    /**
     * A single Animation instance is inserted into every file that lacks it. A failed load leaves
     * the field null, so the next injection attempt tries to load it again.
     */
    private static Animation cachedFumowbAnimation;
    private static Animation cachedZhaojiAnimation;
    private static Animation cachedHaiqiAnimation;

    /** 已注入过 fumowb 的实体动画 ResourceLocation 集合 */
    private static final Set<ResourceLocation> injectedFumowbModels = new HashSet<>();
    /** 每个位置注入 fumowb 时的动画文件，资源重载后会被替换 */
    private static final Map<ResourceLocation, AnimationFile> injectedFumowbFiles = new HashMap<>();
    /** 已注入过 zhaoji 的实体动画 ResourceLocation 集合 */
    private static final Set<ResourceLocation> injectedZhaojiModels = new HashSet<>();
    /** 每个位置注入 zhaoji 时的动画文件，资源重载后会被替换 */
    private static final Map<ResourceLocation, AnimationFile> injectedZhaojiFiles = new HashMap<>();
    /** 已注入过 haiqi 的实体动画 ResourceLocation 集合 */
    private static final Set<ResourceLocation> injectedHaiqiModels = new HashSet<>();
    /** 每个位置注入 haiqi 时的动画文件，资源重载后会被替换 */
    private static final Map<ResourceLocation, AnimationFile> injectedHaiqiFiles = new HashMap<>();

    private TailPullInteractionAnimClient() {
    }

    /**
     * 确保 fumowb 动画已注入到当前 AnimationFile 中。
     * 按实体动画的 ResourceLocation 独立跟踪注入状态。
     *
     * 约定：每个实体的动画文件只会被注入一次。
     * - 如果 AnimationFile 中已存在 fumowb 动画，则仅标记注入状态（原生动画存在的情况）。
     * - 如果不存在，则从 JSON 加载并注入后标记。
     *
     * @param event GeckoLib 动画事件
     */
    public static void ensureFumowbInjected(AnimationEvent<?> event) {
        // The animation file location is the key for all tracking, so models sharing one location
        // share one injection.
        var animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        // The result may be null when the cache holds nothing for this location yet.
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // 已标记过注入且缓存中仍是同一动画文件，直接跳过（不论原生有无 fumowb）
        if (injectedFumowbModels.contains(animLocation) && injectedFumowbFiles.get(animLocation) == animFile) {
            return;
        }

        // A null file inserts nothing but is still recorded. Later calls skip while the cache also
        // returns null, and inject once a real file appears. After a resource reload the cache
        // holds a new object, the identity check fails, and injection runs again on the fresh
        // file.
        if (animFile != null && animFile.getAnimation(ANIM_NAME_FUMOWB) == null) {
            // 该实体缺少 fumowb 动画，注入
            Animation anim = getOrLoadFumowbAnimation();
            if (anim != null) {
                // The cached file is changed in place, so the animation can be looked up by name
                // on later frames.
                animFile.putAnimation(ANIM_NAME_FUMOWB, anim);
            }
        }
        // 标记该实体已注入（不论是否实际注入了动画）
        injectedFumowbModels.add(animLocation);
        // Storing the exact instance is what lets the identity comparison above notice that a
        // reload replaced the file.
        injectedFumowbFiles.put(animLocation, animFile);
    }

    /**
     * 确保 zhaoji 动画已注入到当前 AnimationFile 中。
     * 约定：每个实体的动画文件只会被注入一次。
     */
    public static void ensureZhaojiInjected(AnimationEvent<?> event) {
        // Follows the same steps as ensureFumowbInjected, using the zhaoji set and map, so the
        // zhaoji state does not depend on the other two.
        var animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (injectedZhaojiModels.contains(animLocation) && injectedZhaojiFiles.get(animLocation) == animFile) {
            return;
        }

        if (animFile != null && animFile.getAnimation(ANIM_NAME_ZHAOJI) == null) {
            Animation anim = getOrLoadZhaojiAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME_ZHAOJI, anim);
            }
        }
        injectedZhaojiModels.add(animLocation);
        injectedZhaojiFiles.put(animLocation, animFile);
    }

    /**
     * 确保 haiqi 动画已注入到当前 AnimationFile 中。
     * 约定：每个实体的动画文件只会被注入一次。
     */
    public static void ensureHaiqiInjected(AnimationEvent<?> event) {
        // Follows the same steps again, with the haiqi set and map.
        var animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (injectedHaiqiModels.contains(animLocation) && injectedHaiqiFiles.get(animLocation) == animFile) {
            return;
        }

        if (animFile != null && animFile.getAnimation(ANIM_NAME_HAIQI) == null) {
            Animation anim = getOrLoadHaiqiAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME_HAIQI, anim);
            }
        }
        injectedHaiqiModels.add(animLocation);
        injectedHaiqiFiles.put(animLocation, animFile);
    }

    /**
     * 加载 fumowb 动画对象。优先返回已缓存的，否则从 JSON 加载。
     */
    private static Animation getOrLoadFumowbAnimation() {
        // Only a successful load is kept. A null result falls through and the JSON is read again
        // on the next call.
        if (cachedFumowbAnimation != null) {
            return cachedFumowbAnimation;
        }
        cachedFumowbAnimation = loadAnimation("geckolib/animations/fumowb.animation.json", ANIM_NAME_FUMOWB);
        return cachedFumowbAnimation;
    }

    /**
     * 加载 zhaoji 动画对象。
     */
    private static Animation getOrLoadZhaojiAnimation() {
        if (cachedZhaojiAnimation != null) {
            return cachedZhaojiAnimation;
        }
        cachedZhaojiAnimation = loadAnimation("geckolib/animations/zhaoji.animation.json", ANIM_NAME_ZHAOJI);
        return cachedZhaojiAnimation;
    }

    /**
     * 加载 haiqi 动画对象。
     */
    private static Animation getOrLoadHaiqiAnimation() {
        if (cachedHaiqiAnimation != null) {
            return cachedHaiqiAnimation;
        }
        cachedHaiqiAnimation = loadAnimation("geckolib/animations/haiqi.animation.json", ANIM_NAME_HAIQI);
        return cachedHaiqiAnimation;
    }

    /**
     * 从资源加载指定名称的动画对象。
     *
     * @param path 动画 JSON 路径
     * @param animName 动画名称
     * @return 动画对象，如果加载失败则返回 null
     */
    private static Animation loadAnimation(String path, String animName) {
        // Builds an id inside this mod's namespace, for example
        // maid_cute_activity:geckolib/animations/haiqi.animation.json.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity",
                path
        );

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            // try-with-resources closes the stream on every exit, including the early null
            // returns.
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws when the top-level JSON is not an object, and the outer
                // catch turns that into null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json == null || !json.has("animations")) {
                    return null;
                }
                // Throws if "animations" is present but not an object, which also ends in the
                // catch.
                JsonObject animations = json.getAsJsonObject("animations");
                if (!animations.has(animName)) {
                    return null;
                }
                JsonElement element = animations.get(animName);
                // The deserializer takes one name/value pair, the same shape produced by iterating
                // an animations object. The pair is built by hand here for the single wanted
                // animation.
                var entry = Map.entry(animName, element);
                return JsonAnimationUtils.deserializeJsonToAnimation(
                        entry,
                        GeckoLibCache.getInstance().parser
                );
            }
        } catch (Exception ignored) {
            // A missing resource, an I/O error, malformed JSON or a deserialization failure all
            // return null. The callers then insert nothing.
            return null;
        }
    }

}
