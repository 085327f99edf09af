/*
 * Injects slap1 and slap2 into GeckoLib animation files on the client, reading both from the mod's
 * slap.animation.json. ensureSlapInjected finds the cached AnimationFile for the entity's file
 * location. injectIfMissing then adds each name that file lacks, getting it through getOrLoad,
 * which parses each name with loadAnimation at most once. injectedModels and injectedFiles let
 * later calls for the same file object return at once, while a new object at a location is
 * injected again.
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
import net.minecraft.server.packs.resources.Resource;

public final class SlapAnimClient {
    public static final String ANIM_NAME_1 = "slap1";
    public static final String ANIM_NAME_2 = "slap2";

    private static final String ANIM_FILE = "geckolib/animations/slap.animation.json";
    /**
     * Keyed by animation name. A failed load is stored as null, and the containsKey test in
     * getOrLoad treats it as cached, so that name is not read again.
     */
    private static final Map<String, Animation> CACHE = new HashMap<>();

    // 记录已注入动画的模型，避免每帧重复操作
    private static final Set<net.minecraft.resources.ResourceLocation> injectedModels = new HashSet<>();

    // The animation file instance last handled for each location; a resource reload replaces it
    private static final Map<net.minecraft.resources.ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private SlapAnimClient() {
    }

    /**
     * 确保 slap 动画已注入到 GeckoLib 动画文件中
     * <p>
     * 每个模型只执行一次注入，之后复用
     *
     * @param event 动画事件，用于获取实体和模型位置
     */
    public static void ensureSlapInjected(AnimationEvent<?> event) {
        net.minecraft.resources.ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // The files are compared with ==, so the names are injected again when the cache replaces
        // the file object at this location. The same happens when a file appears where null was
        // recorded.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }
        if (animFile != null) {
            // Each name is handled on its own, so if only slap2 fails to load, slap1 is still
            // added.
            injectIfMissing(animFile, ANIM_NAME_1);
            injectIfMissing(animFile, ANIM_NAME_2);
        }
        // Recorded even when the file is absent from the cache or a load failed, so this location
        // is skipped until the cached file for it changes.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static void injectIfMissing(AnimationFile animFile, String animName) {
        // An animation the file already has under this name, such as one the model defines itself,
        // is kept over the injected one.
        if (animFile.getAnimation(animName) != null) {
            return;
        }
        Animation anim = getOrLoad(animName);
        if (anim != null) {
            animFile.putAnimation(animName, anim);
        }
    }

    private static Animation getOrLoad(String animName) {
        if (CACHE.containsKey(animName)) {
            return CACHE.get(animName);
        }
        Animation anim = loadAnimation(ANIM_FILE, animName);
        CACHE.put(animName, anim);
        return anim;
    }

    private static Animation loadAnimation(String path, String animName) {
        // Always the maid_cute_activity namespace, regardless of which model's file receives the
        // animation.
        net.minecraft.resources.ResourceLocation animId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws when the root is not an object; the catch below turns
                // that into null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        // Only the named entry is deserialized, and other animations in the file
                        // are ignored.
                        JsonElement element = animations.get(animName);
                        Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
