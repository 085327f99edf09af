/*
 * Adds the begforbrush1, begforbrush2 and begfail animations to whichever GeckoLib animation file
 * a maid model uses, reading them from this mod's begforbrush.animation.json.
 * ensureBrushRequestInjected finds the model's file in GeckoLibCache and inserts only the names
 * that file lacks. It then records that file object, so later calls return early until the cache
 * holds a different object for that location. getOrLoad memoizes each parsed animation by name,
 * and loadAnimation reads and parses the JSON resource on first use.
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
 * begforbrush 请求动画的客户端注入：运行时从本模组资源加载动画，并注入到女仆模型的 GeckoLib 动画文件中。
 *
 * <ul>
 *   <li>{@code ANIM_BEG1} (begforbrush1)</li>
 *   <li>{@code ANIM_BEG2} (begforbrush2)</li>
 *   <li>{@code ANIM_FAIL} (begfail)</li>
 * </ul>
 *
 * <p>模型动画文件中已存在同名动画时不覆盖。
 */
public final class BrushRequestAnimClient {

    public static final String ANIM_BEG1 = "begforbrush1";
    public static final String ANIM_BEG2 = "begforbrush2";
    public static final String ANIM_FAIL = "begfail";

    private static final String ANIM_FILE = "geckolib/animations/begforbrush.animation.json";
    private static final String[] ALL_ANIMS = {ANIM_BEG1, ANIM_BEG2, ANIM_FAIL};

    /**
     * A name whose load failed is stored with a null value, so it is never loaded again.
     */
    private static final Map<String, Animation> CACHE = new HashMap<>();
    private static final Set<ResourceLocation> INJECTED_MODELS = new HashSet<>();
    private static final Map<ResourceLocation, AnimationFile> INJECTED_FILES = new HashMap<>();

    private BrushRequestAnimClient() {
    }

    public static void ensureBrushRequestInjected(AnimationEvent<?> event) {
        ResourceLocation modelLoc = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile modelFile = GeckoLibCache.getInstance().getAnimations().get(modelLoc);
        // This check compares by identity, so a new AnimationFile object at the same location,
        // such as one created by a resource reload, gets the animations injected again.
        if (INJECTED_MODELS.contains(modelLoc) && INJECTED_FILES.get(modelLoc) == modelFile) return;

        boolean modelFileFound = modelFile != null;
        if (modelFile != null) {
            for (String name : ALL_ANIMS) {
                // An animation the model already defines is left unchanged.
                if (modelFile.getAnimation(name) == null) {
                    Animation anim = getOrLoad(name);
                    if (anim != null) {
                        modelFile.putAnimation(name, anim);
                    }
                }
            }
        }
        // A location is marked only once its file exists, so a model whose animations are not yet
        // cached is retried on the next call.
        if (modelFileFound) {
            // 已处理过该动画文件，标记后不再重复注入
            INJECTED_MODELS.add(modelLoc);
            INJECTED_FILES.put(modelLoc, modelFile);
        }
    }

    private static Animation getOrLoad(String name) {
        // containsKey also matches stored nulls, so missing animations are not looked up again.
        if (CACHE.containsKey(name)) return CACHE.get(name);
        Animation anim = loadAnimation(name);
        CACHE.put(name, anim);
        return anim;
    }

    private static Animation loadAnimation(String name) {
        // Each uncached name reopens and parses the whole file; at most three parses happen, one
        // per name.
        ResourceLocation animFileLoc = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", ANIM_FILE);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animFileLoc);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
                if (data != null && data.has("animations")) {
                    JsonObject animations = data.getAsJsonObject("animations");
                    if (animations.has(name)) {
                        JsonElement element = animations.get(name);
                        Map.Entry<String, JsonElement> jsonEntry = Map.entry(name, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(jsonEntry,
                                GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception e) {
            // 资源缺失或解析失败时安静返回 null
        }
        return null;
    }
}
