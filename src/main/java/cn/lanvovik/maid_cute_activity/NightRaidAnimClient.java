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
 * 客户端惰性注入 nightraid1/nightraid2 动画。
 */
public final class NightRaidAnimClient {

    public static final String ANIM_NAME = "nightraid1";
    public static final String ANIM_NAME_2 = "nightraid2";

    /**
     * Each animation is parsed once per name and the same instance is put into every animation
     * file that lacks it.
     */
    private static final Map<String, Animation> cachedAnimations = new HashMap<>();
    /**
     * Holds every location already handled, including ones that were not in the cache, so each
     * location is looked up only once per animation file instance.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * The animation file each handled location resolved to when it was handled.
     */
    private static final Map<ResourceLocation, AnimationFile> handledFiles = new HashMap<>();

    private NightRaidAnimClient() {
    }

    /**
     * 向当前实体的动画文件注入夜袭动画，每个动画文件只处理一次。
     */
    public static void ensureNightRaidInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        // After the first call for a file, this called-per-animation-event method is a cache lookup
        // and a set lookup.
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (injectedModels.contains(animLocation) && handledFiles.get(animLocation) == animFile) return;
        if (animFile != null) {
            injectAnimation(animFile, ANIM_NAME);
            injectAnimation(animFile, ANIM_NAME_2);
        }
        // This is recorded even when the file was missing from the cache, so that location is not
        // retried until the cache holds a different file for it.
        injectedModels.add(animLocation);
        handledFiles.put(animLocation, animFile);
    }

    private static void injectAnimation(AnimationFile animFile, String name) {
        // An animation the model's own file already defines is left in place.
        if (animFile.getAnimation(name) != null) return;
        Animation anim = getOrLoadAnimation(name);
        if (anim != null) animFile.putAnimation(name, anim);
    }

    private static Animation getOrLoadAnimation(String name) {
        Animation cached = cachedAnimations.get(name);
        if (cached != null) return cached;
        Animation anim = loadAnimation(name);
        // Failed loads are not cached, so a missing animation is read from resources again on the
        // next injection attempt.
        if (anim != null) cachedAnimations.put(name, anim);
        return anim;
    }

    /**
     * 资源路径：geckolib/animations/nightraid.animation.json，动画名：nightraid1 / nightraid2
     */
    private static Animation loadAnimation(String name) {
        // Both names come from this one resource, which is reopened and reparsed for each name.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "geckolib/animations/nightraid.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json == null || !json.has("animations")) return null;
                JsonObject animations = json.getAsJsonObject("animations");
                if (!animations.has(name)) return null;
                JsonElement element = animations.get(name);
                Map.Entry<String, JsonElement> entry = Map.entry(name, element);
                return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
