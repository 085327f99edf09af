/*
 * Patches the GeckoLib animation file cached for a maid's model with extra animations at the
 * moment a predicate needs them. ensureTasteTailInjected adds tastetail and eattail, read from
 * moreanime.animation.json, and ensureCleanwbInjected adds cleanwb, read from more.animation.json.
 * Each parsed Animation is kept in a static field once it loads, and that same object is put into
 * every model file that lacks it. Two set-and-map pairs remember, per file location, which
 * AnimationFile object was last handled, so each pair's work runs once per cached file and runs
 * again only when the cache holds a different object.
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
 * 仅客户端：按需将 tastetail、eattail、cleanwb 动画注入到女仆模型的动画文件（每个动画文件只注入一次）。
 */
public final class MoreAnimeClient {
    /**
     * Null until a load succeeds. A failed load is not stored, so the next getOrLoad call reads
     * the resource again.
     */
    private static Animation cachedTasteTailAnimation;
    private static Animation cachedEatTailAnimation;
    // cleanwb 从 more.animation.json 读取
    private static Animation cachedCleanwbAnimation;

    /**
     * The set says a location was handled. The map stores which file object it was handled for,
     * which may be null when the cache had no file yet.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    private static final Map<ResourceLocation, AnimationFile> injectedModelFiles = new HashMap<>();
    /**
     * Tracked apart from the tastetail pair, so cleanwb injection for a location does not depend
     * on whether tastetail injection already ran there.
     */
    private static final Set<ResourceLocation> injectedCleanwbModels = new HashSet<>();
    private static final Map<ResourceLocation, AnimationFile> injectedCleanwbFiles = new HashMap<>();

    private MoreAnimeClient() {
    }

    /**
     * Called on every predicate evaluation; after the first call for a location's current cached
     * file it returns at once. If the model file already defines an animation under the same name,
     * that one is kept, not replaced.
     */
    public static void ensureTasteTailInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Compared by identity. If a resource reload puts a new AnimationFile B in the cache where
        // A was recorded, then A != B and injection runs again on B. A recorded null also differs
        // from a file that appears later, so that file gets patched.
        if (injectedModels.contains(animLocation) && injectedModelFiles.get(animLocation) == animFile) {
            return;
        }

        // tastetail and eattail are checked separately, so a file that already defines one still
        // receives the other.
        if (animFile != null && animFile.getAnimation("tastetail") == null) {
            Animation anim = getOrLoadTasteTailAnimation();
            if (anim != null) {
                animFile.putAnimation("tastetail", anim);
            }
        }
        if (animFile != null && animFile.getAnimation("eattail") == null) {
            Animation anim = getOrLoadEatTailAnimation();
            if (anim != null) {
                animFile.putAnimation("eattail", anim);
            }
        }

        // The location is marked even when the file was not in the cache or nothing could be
        // loaded, so it is not tried again until the cache holds a different file for it.
        injectedModels.add(animLocation);
        injectedModelFiles.put(animLocation, animFile);
    }

    /**
     * Reads animations.tastetail from moreanime.animation.json and deserializes it with the
     * cache's parser. Returns null when the resource is missing, the root is not a JSON object,
     * the key is absent or parsing throws; each of these either lands in the catch or skips the
     * assignment.
     */
    private static Animation getOrLoadTasteTailAnimation() {
        if (cachedTasteTailAnimation != null) {
            return cachedTasteTailAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
            "geckolib/animations/moreanime.animation.json");

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            // Closing the reader also closes the resource stream, including when parsing throws.
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("tastetail")) {
                        JsonElement element = animations.get("tastetail");
                        // The deserializer takes the name and the JSON element together as one map
                        // entry.
                        Map.Entry<String, JsonElement> entry = Map.entry("tastetail", element);
                        cachedTasteTailAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry,
                            GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
            // 资源缺失或解析失败时，保持缓存为空，避免渲染层直接崩溃。
        }

        return cachedTasteTailAnimation;
    }

    /**
     * Same steps as the tastetail loader on the same file, but for the eattail key. Each loader
     * opens and parses the file on its own, so the first injection reads moreanime.animation.json
     * twice.
     */
    private static Animation getOrLoadEatTailAnimation() {
        if (cachedEatTailAnimation != null) {
            return cachedEatTailAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
            "geckolib/animations/moreanime.animation.json");

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root != null && root.has("animations")) {
                    JsonObject animations = root.getAsJsonObject("animations");
                    if (animations.has("eattail")) {
                        JsonElement element = animations.get("eattail");
                        Map.Entry<String, JsonElement> entry = Map.entry("eattail", element);
                        cachedEatTailAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry,
                            GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
            // 资源缺失或解析失败时，保持缓存为空，避免渲染层直接崩溃。
        }

        return cachedEatTailAnimation;
    }

    /**
     * Same once-per-cached-file scheme as ensureTasteTailInjected, applied to cleanwb alone. An
     * animation already named cleanwb in the model file is left in place.
     */
    public static void ensureCleanwbInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (injectedCleanwbModels.contains(animLocation) && injectedCleanwbFiles.get(animLocation) == animFile) {
            return;
        }

        if (animFile != null && animFile.getAnimation("cleanwb") == null) {
            Animation anim = getOrLoadCleanwbAnimation();
            if (anim != null) {
                animFile.putAnimation("cleanwb", anim);
            }
        }

        // Marked even if nothing was injected, so this location is not checked again until the cache
        // holds a different file for it.
        injectedCleanwbModels.add(animLocation);
        injectedCleanwbFiles.put(animLocation, animFile);
    }

    /**
     * Loads animations.cleanwb from more.animation.json, with the same null-on-failure and
     * retry-on-next-call behaviour as the other loaders.
     */
    private static Animation getOrLoadCleanwbAnimation() {
        if (cachedCleanwbAnimation != null) {
            return cachedCleanwbAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
            "geckolib/animations/more.animation.json");

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root != null && root.has("animations")) {
                    JsonObject animations = root.getAsJsonObject("animations");
                    if (animations.has("cleanwb")) {
                        JsonElement element = animations.get("cleanwb");
                        Map.Entry<String, JsonElement> entry = Map.entry("cleanwb", element);
                        cachedCleanwbAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry,
                            GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
            // 资源缺失或解析失败时，保持缓存为空，避免渲染层直接崩溃。
        }

        return cachedCleanwbAnimation;
    }
}
