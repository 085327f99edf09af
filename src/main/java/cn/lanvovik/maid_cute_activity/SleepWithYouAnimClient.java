/*
 * Adds the eight sleepwithyou animations from the mod's sleepwithyou.animation.json to GeckoLib
 * animation files on the client. ensureSleepWithYouInjected finds the cached AnimationFile for the
 * entity's file location. For each name in ANIM_NAMES that the file lacks, it calls
 * getOrLoadAnimation, which parses the name via loadAnimation and caches only successful loads.
 * Locations are remembered together with the file object last handled, so calls return at once
 * until the cache holds a different object there.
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
 * 客户端 .animation.json 导入器：从 sleepwithyou.animation.json 导入 sleepwithyou1~8 动画。
 * 以编程方式将它们注入到每个女仆模型的动画文件中，
 * 使它们能通过常规 GeckoLib 控制器系统播放。
 */
public final class SleepWithYouAnimClient {
    /**
     * Names are injected in this order; a name absent under "animations" in the JSON file is
     * skipped without error.
     */
    public static final String[] ANIM_NAMES = {
            "sleepwithyou1", "sleepwithyou2", "sleepwithyou3", "sleepwithyou4",
            "sleepwithyou5", "sleepwithyou6", "sleepwithyou7", "sleepwithyou8"
    };

    /**
     * Only successful loads are stored, so a failed name is tried again whenever injection reruns
     * for a location.
     */
    private static final Map<String, Animation> cachedAnimations = new HashMap<>();
    private static final Set<net.minecraft.resources.ResourceLocation> injectedModels = new HashSet<>();
    private static final Map<net.minecraft.resources.ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private SleepWithYouAnimClient() {
    }

    /**
     * 确保 sleepwithyou 动画已注入到 GeckoLib 动画文件中
     * <p>
     * 每个模型只执行一次注入，之后复用
     *
     * @param event 动画事件，用于获取实体和模型位置
     */
    public static void ensureSleepWithYouInjected(AnimationEvent<?> event) {
        net.minecraft.resources.ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Reference equality: a replaced or newly present AnimationFile object for this location
        // reruns the loop.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }
        if (animFile != null) {
            for (String animName : ANIM_NAMES) {
                // Names the model already defines are kept, and only the missing ones are loaded.
                if (animFile.getAnimation(animName) == null) {
                    Animation anim = getOrLoadAnimation(animName);
                    if (anim != null) {
                        animFile.putAnimation(animName, anim);
                    }
                }
            }
        }
        // Recorded even if the file was absent or some of the eight names failed to load, so this
        // location is not revisited until the cached file for it changes.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadAnimation(String animName) {
        Animation cached = cachedAnimations.get(animName);
        if (cached != null) {
            return cached;
        }
        // Each uncached name reopens and reparses the whole file, so a first injection can read it
        // up to eight times.
        Animation anim = loadAnimation("geckolib/animations/sleepwithyou.animation.json", animName);
        if (anim != null) {
            cachedAnimations.put(animName, anim);
        }
        return anim;
    }

    private static Animation loadAnimation(String path, String animName) {
        net.minecraft.resources.ResourceLocation animId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws on a non-object root; the catch below turns that into
                // null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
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
