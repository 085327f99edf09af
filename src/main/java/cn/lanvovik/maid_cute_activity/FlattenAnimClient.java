/*
 * Adds an animation named "flatten" to the GeckoLib animation file that a maid's animation event
 * points to, when that file lacks one. The animation is read from this mod's own JSON resource and
 * deserialized with the GeckoLib cache's parser. A successfully loaded animation is kept in a
 * static field, so later files receive the same object. A static set records every file location
 * already tried. ensureFlattenInjected is the entry point, and the two private methods only load
 * and cache.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 客户端：将 flatten 动画注入女仆所使用的动画文件。
 * flatten 动画从本模组资源中加载一次并缓存。
 */
public final class FlattenAnimClient {
    /**
     * Key used both to look up the entry inside the resource's "animations" object and to store it
     * in the target file.
     */
    public static final String ANIM_NAME = "flatten";

    /**
     * Null until a load succeeds; after a failed load it stays null, so getOrLoadFlattenAnimation
     * reads the resource again on its next call.
     */
    private static Animation cachedFlattenAnimation;
    /**
     * Holds one entry per distinct animation file location seen by ensureFlattenInjected; nothing
     * in this class removes entries.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private FlattenAnimClient() {
    }

    /**
     * 确保 flatten 动画已注入到该女仆使用的动画文件中。
     * 每个已缓存的动画文件对象只注入一次；已含 flatten 动画的文件不会被覆盖。
     */
    @SuppressWarnings("unchecked")
    public static void ensureFlattenInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A file not yet in the cache is looked at again on a later tick.
        if (animFile == null) return;
        // An existing "flatten" entry, whether the model's own or an earlier injection, is left
        // untouched.
        if (animFile.getAnimation(ANIM_NAME) != null) return;
        // A location already tried without a loaded animation is not looked at again; a
        // reloaded file that lost the injected animation gets it again.
        if (injectedModels.contains(animLocation) && cachedFlattenAnimation == null) return;

        Animation anim = getOrLoadFlattenAnimation();
        if (anim != null) {
            animFile.putAnimation(ANIM_NAME, anim);
        }
        // 标记为已尝试；加载失败的位置之后不再尝试
        injectedModels.add(animLocation);
    }

    private static Animation getOrLoadFlattenAnimation() {
        // Only a non-null result short-circuits, so failures are not cached.
        if (cachedFlattenAnimation != null) return cachedFlattenAnimation;
        cachedFlattenAnimation = loadAnimation("geckolib/animations/flatten.animation.json", ANIM_NAME);
        return cachedFlattenAnimation;
    }

    @SuppressWarnings("removal")
    private static Animation loadAnimation(String path, String animName) {
        // Resolves to maid_cute_activity:geckolib/animations/flatten.animation.json inside the
        // loaded resource packs.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            // getResourceOrThrow throws when the resource is absent, and the catch below turns
            // that into a null result.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Expects a top-level "animations" object keyed by animation name; only the entry
                // named animName is deserialized and the others are ignored.
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        // deserializeJsonToAnimation takes a single name/value pair, so one entry
                        // is built by hand.
                        Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(
                            entry,
                            GeckoLibCache.getInstance().parser
                        );
                    }
                }
            }
        } catch (Exception ignored) {
            // 资源不存在或加载失败
        }
        // Reached on a missing resource, a parse failure, a missing "animations" object or a
        // missing animName entry.
        return null;
    }
}
