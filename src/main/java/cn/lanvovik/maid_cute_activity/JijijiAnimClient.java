/*
 * On the client, adds a 'jijiji' animation to a model's GeckoLib animation file when that file
 * lacks one. Each animation event looks up the entity's file in the GeckoLib cache. The animation
 * is read once from the mod's own resources and cached, and the same instance is put into every
 * file that needs it. A set of handled file locations cuts most later events down to a lookup.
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
 * 「jijiji」动画注入（参照 {@link KunAnimClient}）。
 * <p>
 * 动画从 assets/maid_cute_activity/geckolib/animations/jijiji.animation.json 加载，
 * 并按需注入到缺少该动画的模型动画文件中。
 */
public final class JijijiAnimClient {

    /**
     * Used both as the key in the JSON 'animations' object and as the name stored in the animation
     * file.
     */
    private static final String ANIM_NAME_JIJIJI = "jijiji";

    /**
     * Stays null until a load succeeds; while null, each call to getOrLoadJijijiAnimation reads
     * the resource again.
     */
    private static Animation cachedJijijiAnimation;
    private static final Set<ResourceLocation> injectedJijijiModels = new HashSet<>();

    private JijijiAnimClient() {
    }

    /**
     * Called per animation event. A location is marked once its animation file is cached, even when
     * loading failed, so a failed load is not retried; a missing file is handled again, and so is a
     * reloaded file without jijiji once the animation is loaded.
     */
    public static void ensureJijijiInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        // With no cached file there is nothing to inject into; the location is not recorded, so a
        // later event tries again.
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (animFile == null) {
            return;
        }
        // Cases for a recorded location: the file has jijiji, skip; the file lacks it and nothing
        // was ever loaded, skip; the file lacks it but the animation is cached, fall through and
        // put it back, as after a resource reload replaced the file.
        if (injectedJijijiModels.contains(animLocation)
                && (animFile.getAnimation(ANIM_NAME_JIJIJI) != null || cachedJijijiAnimation == null)) {
            return;
        }

        // A file that already defines jijiji keeps its own version.
        if (animFile.getAnimation(ANIM_NAME_JIJIJI) == null) {
            Animation anim = getOrLoadJijijiAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME_JIJIJI, anim);
            }
        }
        injectedJijijiModels.add(animLocation);
    }

    private static Animation getOrLoadJijijiAnimation() {
        if (cachedJijijiAnimation != null) {
            return cachedJijijiAnimation;
        }
        cachedJijijiAnimation = loadAnimation(
                "geckolib/animations/jijiji.animation.json",
                ANIM_NAME_JIJIJI
        );
        return cachedJijijiAnimation;
    }

    /**
     * Any failure ends in null rather than an exception: a missing resource (getResourceOrThrow
     * throws), unreadable JSON, no 'animations' object or no entry with that name.
     */
    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            // try-with-resources closes the resource stream even when parsing throws.
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        // The deserializer takes a name-to-JSON entry, so the single animation is
                        // wrapped in one and parsed with GeckoLibCache's shared parser.
                        var entry = Map.<String, JsonElement>entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
