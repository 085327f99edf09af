/*
 * During client setup, registers two animation states named yaowb: one plays once for animation ID
 * 104 and ends after one minute, and the other loops for ID 107. Whenever either predicate
 * matches, ensureYaowbInjected checks the current model's animation file in GeckoLibCache. If that
 * file lacks yaowb, the method adds the clip parsed once from this mod's newidle.animation.json.
 * injectedModels and injectedFiles remember which cached file object was already handled for each
 * location, so a file replaced by a resource reload is processed again.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationManager;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationState;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class YaowbAnimClient {
    /** 此模组分配的 yaowb 动画 ID：104 */
    private static final int YAOWB_ANIM_ID = 104;
    /** 动画最大播放时长 1 分钟（毫秒），超时强制结束 */
    private static final long YAOWB_ANIM_MAX_DURATION_MS = 60 * 1000L;
    /**
     * Animation ID for the looping variant; unlike ID 104, it has no timeout.
     */
    private static final int YAOWB_LOOP_ANIM_ID = 107;

    /** 从 newidle 动画文件提取的 yaowb 动画 */
    private static Animation cachedYaowbAnimation;

    /** 记录已注入 yaowb 动画的模型文件，避免重复注入 */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /** 每个模型文件处理时缓存中的动画文件，资源重载后会被替换 */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main client thread after parallel mod setup,
        // not on a setup worker thread.
        event.enqueueWork(() -> {
            // 单次播放，超时后结束
            AnimationManager.getInstance().register(new AnimationState(
                    "yaowb",
                    ILoopType.EDefaultLoopTypes.PLAY_ONCE,
                    1,
                    (maid, event1) -> {
                        // Injection happens before the predicate returns true, so the model's file
                        // already holds the clip when playback starts.
                        if (maid instanceof EntityMaid entityMaid && entityMaid.animationId == YAOWB_ANIM_ID) {
                            ensureYaowbInjected(event1);
                            // Elapsed wall-clock time since the maid's animation was recorded, for
                            // example 1,060,001 minus 1,000,000 gives 60,001 ms.
                            long elapsed = System.currentTimeMillis() - entityMaid.animationRecordTime;
                            // 60,001 is greater than 60,000, so the animation is cut off; exactly
                            // 60,000 ms still plays.
                            if (elapsed > YAOWB_ANIM_MAX_DURATION_MS) {
                                // Resetting the ID makes every later predicate call fail too, so
                                // the clip does not restart.
                                entityMaid.animationId = 0;
                                return false;
                            }
                            return true;
                        }
                        return false;
                    }
            ));
            // Uses the same clip name with a loop type; this predicate has no time limit, so the
            // clip plays for as long as the ID stays 107.
            AnimationManager.getInstance().register(new AnimationState(
                    "yaowb",
                    ILoopType.EDefaultLoopTypes.LOOP,
                    1,
                    (maid, event1) -> {
                        if (maid instanceof EntityMaid entityMaid && entityMaid.animationId == YAOWB_LOOP_ANIM_ID) {
                            ensureYaowbInjected(event1);
                            return true;
                        }
                        return false;
                    }
            ));
        });
    }

    /**
     * 确保当前模型的动画文件中包含 yaowb 动画。
     * <p>
     * 只在动画事件触发时按需注入。
     * 每个模型文件只处理一次，通过 {@link #injectedModels} 跟踪。
     * </p>
     */
    private static void ensureYaowbInjected(AnimationEvent<?> event) {
        // 获取当前模型的动画文件资源 ID
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();

        // 从已加载的缓存中获取模型的动画文件
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);

        // 已经注入过此模型的动画文件，跳过
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            // Each cached animation file is handled at most once. Later ticks cost a cache lookup
            // and a set lookup.
            return;
        }

        // Marked even with no file, so this location is not tried again until the cache holds a
        // file for it.
        if (animFile == null) {
            // 该模型没有已加载的动画文件，标记跳过避免重复尝试
            injectedModels.add(animLocation);
            // Storing the file object lets the identity check above notice when a reload puts a
            // different AnimationFile into the cache; a later lookup that also returns null
            // matches this stored null and is skipped.
            injectedFiles.put(animLocation, null);
            return;
        }

        // 检查是否已有 yaowb
        if (animFile.getAnimation("yaowb") != null) {
            // A yaowb clip that the model's own file already has is left as it is and not
            // overwritten.
            injectedModels.add(animLocation);
            injectedFiles.put(animLocation, animFile);
            return;
        }

        // 注入自定义 yaowb 动画
        Animation yaowbAnim = getOrLoadYaowbAnimation();
        // If loading failed, the location is still marked below, so this file is not retried.
        if (yaowbAnim != null) {
            // Mutates the cached AnimationFile in place; every model file that is injected
            // receives the same Animation instance.
            animFile.putAnimation("yaowb", yaowbAnim);
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    /**
     * 从 newidle.animation.json 中只反序列化 yaowb 动画。
     * 使用 {@link JsonAnimationUtils#deserializeJsonToAnimation} 与 GeckoLibCache 的解析器。
     * <p>
     * 成功解析后缓存到 {@link #cachedYaowbAnimation}。
     * </p>
     */
    private static Animation getOrLoadYaowbAnimation() {
        // Only a successful parse is cached; after a failure, the field stays null, so the next
        // file that needs injection tries to load again.
        if (cachedYaowbAnimation != null) return cachedYaowbAnimation;
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", "geckolib/animations/newidle.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            // Throws if the resource is missing; the catch below turns this into a null return.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the root is not an object; that exception is also
                // swallowed by the outer catch.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json == null || !json.has("animations")) return null;
                JsonObject animations = json.getAsJsonObject("animations");
                if (!animations.has("yaowb")) return null;
                JsonElement yaowbElement = animations.get("yaowb");
                // The parser takes a name-and-element map entry, so the single yaowb element is
                // wrapped in one.
                Map.Entry<String, JsonElement> entry = Map.entry("yaowb", yaowbElement);
                // 使用 GeckoLibCache 的解析器反序列化
                cachedYaowbAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                        entry, GeckoLibCache.getInstance().parser);
            }
        } catch (Exception ignored) {
        }
        // Null when the resource, the animations object or the yaowb entry is missing, or when any
        // step threw.
        return cachedYaowbAnimation;
    }
}
