/*
 * Adds slapleft1 and slapleft2, read from the mod's slapleft.animation.json, to GeckoLib animation
 * files on the client. ensureSlapLeftInjected looks up the cached AnimationFile for the entity's
 * file location. injectIfMissing adds each of the two names the file lacks, and getOrLoad parses
 * each name through loadAnimation at most once and keeps the result in CACHE. The location set and
 * the file map make later calls return immediately while the cache still holds the same file
 * object.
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

/**
 * 客户端 .animation.json 导入器。从 slapleft.animation.json 导入 slapleft1/slapleft2 动画。
 * 以编程方式将它们注入到女仆模型的动画文件中，
 * 这样它们就可以通过常规的 GeckoLib 控制器系统播放。
 */
public final class SlapLeftAnimClient {
    public static final String ANIM_NAME_1 = "slapleft1";
    public static final String ANIM_NAME_2 = "slapleft2";

    private static final String ANIM_FILE = "geckolib/animations/slapleft.animation.json";
    /**
     * Failures are held here as null too; containsKey then counts them as cached, so a name that
     * failed to load is not read again.
     */
    private static final Map<String, Animation> CACHE = new HashMap<>();
    /**
     * A location enters this set together with its file object in injectedFiles, and both must
     * match for the early return.
     */
    private static final Set<net.minecraft.resources.ResourceLocation> injectedModels = new HashSet<>();
    private static final Map<net.minecraft.resources.ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private SlapLeftAnimClient() {
    }

    /**
     * 确保 slapleft 动画已注入到 GeckoLib 动画文件中
     * <p>
     * 每个模型只执行一次注入，之后复用
     *
     * @param event 动画事件，用于获取实体和模型位置
     */
    public static void ensureSlapLeftInjected(AnimationEvent<?> event) {
        net.minecraft.resources.ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Objects are compared with ==, so a new AnimationFile for this location, or one appearing
        // where null was recorded, triggers injection again.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }
        if (animFile != null) {
            injectIfMissing(animFile, ANIM_NAME_1);
            // The two names are independent: a missing slapleft2 does not stop slapleft1 from
            // being added.
            injectIfMissing(animFile, ANIM_NAME_2);
        }
        // Recorded even when the file is absent from the cache or a load failed, so this location
        // is skipped until the cached file for it changes.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static void injectIfMissing(AnimationFile animFile, String animName) {
        // Keeps whatever animation the file already has under this name instead of replacing it.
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
        // Always the maid_cute_activity namespace, whichever model the entity uses.
        net.minecraft.resources.ResourceLocation animId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // A JSON root that is not an object throws here and is caught below, giving null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        // Only the named entry is deserialized, and the other animations in the
                        // file are ignored.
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
