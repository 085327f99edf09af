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
 * Lost* 动画注入（纯客户端）。
 *
 * 从 lost.animation.json 读取动画并直接放入 GeckoLib 缓存中对应的动画文件。
 */
public final class LostAnimClient {
    public static final String ANIM_LOST1 = "lost1";
    public static final String ANIM_LOST2 = "lost2";
    public static final String ANIM_LOST3 = "lost3";
    public static final String ANIM_LOST4 = "lost4";

    /**
     * Loaded animations are kept per name and reused for every model. A failed load is not stored,
     * so it is read again the next time a model asks for it.
     */
    private static final Map<String, Animation> cachedAnimations = new java.util.HashMap<>();
    /**
     * Each animation file location is processed only once per cached file, whether or not the
     * file was found in the GeckoLib cache.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private LostAnimClient() {
    }

    /**
     * Runs from the animation predicate. After the first call for a location's cached file it
     * returns at once, so repeat calls cost a cache lookup and a set lookup.
     */
    public static void ensureLostInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;
        if (animFile != null) {
            injectOne(animFile, ANIM_LOST1);
            injectOne(animFile, ANIM_LOST2);
            injectOne(animFile, ANIM_LOST3);
            injectOne(animFile, ANIM_LOST4);
        }
        // Recorded even when the file is absent from the cache. That location is then not patched
        // until the cache holds a file for it.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static void injectOne(AnimationFile animFile, String animName) {
        // An animation with the same name already defined in the model's own file is kept and not
        // overwritten.
        if (animFile.getAnimation(animName) == null) {
            Animation anim = getOrLoadLostAnimation(animName);
            if (anim != null) {
                animFile.putAnimation(animName, anim);
            }
        }
    }

    private static Animation getOrLoadLostAnimation(String animName) {
        Animation cached = cachedAnimations.get(animName);
        if (cached != null) return cached;
        Animation anim = loadAnimation("geckolib/animations/lost.animation.json", animName);
        if (anim != null) cachedAnimations.put(animName, anim);
        return anim;
    }

    /**
     * Returns null if the resource is missing, the key is absent or parsing fails. The whole JSON
     * file is re-read for each name.
     */
    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            // 仅用于客户端资源加载与反序列化
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        // The deserializer takes a name and element pair, the same shape as one
                        // entry of the "animations" object.
                        java.util.Map.Entry<String, JsonElement> entry = java.util.Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
