/*
 * Adds a "struggle" animation, parsed from this mod's bundled JSON, to the GeckoLib animation file
 * an animating entity uses when that file has none. ensureStruggleInjected runs on animation
 * events and looks the file up by location in the GeckoLib cache. It checks two static records
 * keyed by that location, the set of checked locations and the file object last seen, so each
 * cached file object is handled once. It takes the animation from getOrLoadStruggleAnimation,
 * which parses through loadAnimation and keeps a successful result for every later model.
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
 * 客户端：首次使用时，将「struggle」动画注入 GeckoLib 模型缓存。
 */
public final class StruggleAnimClient {

    public static final String ANIM_NAME = "struggle";

    /**
     * Stays null until a load succeeds, so a failed load is attempted again on the next file that
     * needs the animation.
     */
    private static Animation cachedStruggleAnimation;
    /**
     * Holds every animation file location already checked, whether or not the animation was added,
     * so each loaded animation file is examined only once.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /** The cached animation file each location was checked against; a reload replaces it. */
    private static final Map<ResourceLocation, AnimationFile> checkedFiles = new HashMap<>();

    private StruggleAnimClient() {}

    /**
     * 若当前模型尚未注入 struggle，则从本 mod 的 JSON 加载并注入（每个模型只尝试一次）。
     */
    public static void ensureStruggleInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // The comparison is by identity. If a reload puts a new AnimationFile object under the
        // same location, the stored file no longer matches and the new file is examined again. If
        // a location first had no cached file, null was stored, and it is rechecked once a file
        // appears.
        if (injectedModels.contains(animLocation) && checkedFiles.get(animLocation) == animFile) {
            return;
        }
        // Only a file without its own "struggle" entry is changed, so a model's own animation is
        // never replaced.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadStruggleAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }
        // Recorded even when the file was not in the cache or loading failed, so that model is
        // not retried until its cached animation file changes.
        injectedModels.add(animLocation);
        // Storing the file seen, even when it is null, is what lets the identity check above
        // detect a reload.
        checkedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadStruggleAnimation() {
        if (cachedStruggleAnimation != null) {
            return cachedStruggleAnimation;
        }
        // A null result is stored as is, which leaves the cache empty and allows a later retry.
        cachedStruggleAnimation = loadAnimation("geckolib/animations/struggle.animation.json", ANIM_NAME);
        return cachedStruggleAnimation;
    }

    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the top level is not a JSON object, and the catch
                // below turns that into null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json == null || !json.has("animations")) {
                    return null;
                }
                JsonObject animations = json.getAsJsonObject("animations");
                if (!animations.has(animName)) {
                    return null;
                }
                JsonElement element = animations.get(animName);
                Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                // The lookup key is wrapped as a map entry because the deserializer takes a name
                // and its JSON, and it uses GeckoLib's shared expression parser.
                return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
            }
        } catch (Exception e) {
            // A missing resource, malformed JSON or a failed deserialization all end here as null,
            // with no logging.
            return null;
        }
    }
}
