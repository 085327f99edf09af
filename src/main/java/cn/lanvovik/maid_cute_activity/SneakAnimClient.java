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
 * 客户端：首次使用时，将 sneak 动画从本 mod 的 JSON 加载并注入 GeckoLib 模型缓存。
 */
public final class SneakAnimClient {

    private static Animation cachedSneakAnimation;
    /**
     * Holds every animation file location already checked, including those where nothing was
     * injected, so each loaded animation file is examined only once.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /** The cached animation file each location was checked against; a reload replaces it. */
    private static final Map<ResourceLocation, AnimationFile> checkedFiles = new HashMap<>();

    private SneakAnimClient() {}

    /**
     * 若当前模型尚未注入 sneak，则从本 mod 的 JSON 加载并注入（每个模型只尝试一次）。
     */
    public static void ensureSneakInjected(AnimationEvent<?> event) {
        // The animation file location is the key, so models that share one animation file share
        // one check.
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (injectedModels.contains(animLocation) && checkedFiles.get(animLocation) == animFile) {
            return;
        }
        // A model whose own file already defines "sneak" keeps its version. The mod's copy only
        // fills the gap.
        if (animFile != null && animFile.getAnimation("sneak") == null) {
            Animation sneakAnim = getOrLoadSneakAnimation();
            if (sneakAnim != null) {
                animFile.putAnimation("sneak", sneakAnim);
            }
        }
        // Recorded even when the file was not in the cache or loading failed, so that model is
        // not retried until its cached animation file changes.
        injectedModels.add(animLocation);
        checkedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadSneakAnimation() {
        // Only a successful load is cached. After a failure the JSON is read again for the next
        // new model.
        if (cachedSneakAnimation != null) {
            return cachedSneakAnimation;
        }
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "geckolib/animations/sneak.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json == null || !json.has("animations")) {
                    return null;
                }
                JsonObject animations = json.getAsJsonObject("animations");
                if (!animations.has("sneak")) {
                    return null;
                }
                JsonElement sneakElement = animations.get("sneak");
                // The deserializer takes a name-and-element pair, so a single entry is built from
                // the "sneak" object.
                Map.Entry<String, JsonElement> entry = Map.entry("sneak", sneakElement);
                cachedSneakAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                return cachedSneakAnimation;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
