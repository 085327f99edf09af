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
 * 客户端：首次使用时，将「sohot」动画注入 GeckoLib 模型缓存。
 * 与 SneakAnimClient 相同思路。
 */
public final class SohotAnimClient {

    public static final String ANIM_NAME = "sohot";

    private static Animation cachedSohotAnimation;
    /**
     * Holds every animation file location already checked, whether or not the animation was added,
     * so each model is examined only once, unless a resource reload rebuilds its file without it.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private SohotAnimClient() {}

    /**
     * 若当前模型尚未注入 sohot，则从本 mod 的 JSON 加载并注入（每个模型只尝试一次，资源重载重建后再次注入）。
     */
    public static void ensureSohotInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A reload rebuilds the file without the injected animation, so a checked model is
        // injected again when its current file lacks "sohot".
        if (injectedModels.contains(animLocation) && (animFile == null || cachedSohotAnimation == null
                || animFile.getAnimation(ANIM_NAME) != null)) {
            return;
        }
        // A model whose own file already defines "sohot" keeps its version. The mod's copy only
        // fills the gap.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadSohotAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }
        // Recorded even when the file was not in the cache or loading failed, so that model is
        // not retried unless a loaded animation is missing from its current file.
        injectedModels.add(animLocation);
    }

    private static Animation getOrLoadSohotAnimation() {
        if (cachedSohotAnimation != null) {
            return cachedSohotAnimation;
        }
        // A null result is stored as null. The next unchecked model triggers another load attempt.
        cachedSohotAnimation = loadAnimation("geckolib/animations/sohot.animation.json", ANIM_NAME);
        return cachedSohotAnimation;
    }

    /**
     * The animation name must match the key under "animations" in the JSON. A missing key gives
     * null.
     */
    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json == null || !json.has("animations")) {
                    return null;
                }
                JsonObject animations = json.getAsJsonObject("animations");
                if (!animations.has(animName)) {
                    return null;
                }
                JsonElement element = animations.get(animName);
                // The deserializer takes a name-and-element pair, so a single entry is built from
                // the named object.
                Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
