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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 客户端动画注入：为当前模型的动画文件动态添加 etail 动画。
 *
 * <p>本类确保该动画被注入到 GeckoLib 缓存中。
 */
public final class EtailAnimClient {

    /**
     * Stays null after a failed load, so the load is retried the next time a new model needs it.
     */
    private static Animation cachedEtailAnimation;
    /**
     * A location is recorded once its file is in the cache, even when injection did not happen. It
     * is tried again when its cached file lacks etail while the animation is loaded, as after a
     * resource reload.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private EtailAnimClient() {}

    /**
     * 确保 etail 动画已注入到当前 AnimationEvent 对应的模型缓存中。
     * 按 ResourceLocation 缓存，每个动画文件只处理一次。
     *
     * @param event 当前 GeckoLib 动画事件
     */
    public static void ensureEtailInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();

        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (injectedModels.contains(animLocation) && (animFile == null
                || animFile.getAnimation("etail") != null || cachedEtailAnimation == null)) {
            return;
        }

        // An etail animation the model already defines is kept, not overwritten.
        if (animFile != null && animFile.getAnimation("etail") == null) {
            Animation etailAnim = getOrLoadEtailAnimation();
            if (etailAnim != null) {
                animFile.putAnimation("etail", etailAnim);
            }
        }

        // Added after any outcome once the file is cached: existing etail or failed load.
        if (animFile != null) {
            injectedModels.add(animLocation);
        }
    }

    /**
     * 获取或懒加载 etail 动画定义。
     * 从 etail.animation.json 的 "animations.etail" 中解析。
     */
    private static Animation getOrLoadEtailAnimation() {
        if (cachedEtailAnimation != null) {
            return cachedEtailAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity",
                "geckolib/animations/etail.animation.json"
        );

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            // try-with-resources closes the resource stream even if parsing throws.
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("etail")) {
                        JsonElement element = animations.get("etail");
                        // Wrapped as a name/value entry because the deserializer takes the
                        // animation name together with its JSON.
                        Map.Entry<String, JsonElement> entry = Map.entry("etail", element);
                        cachedEtailAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry,
                                GeckoLibCache.getInstance().parser
                        );
                    }
                }
            }
        } catch (Exception ignored) {
            // 解析失败：etail 降级为不播放，不影响其他动画
        }

        return cachedEtailAnimation;
    }
}
