/*
 * Injects the "parallel100" cutdown animation into maid model animation files on the client and
 * registers an animation state that plays it while a maid's animation id is 140. The state is
 * registered once during client setup. Its predicate calls ensureCutdownInjected the first time a
 * model is animated in that state, which copies the animation into that model's cached file. The
 * animation is read from cutdown.animation.json once and reused for every model. Two maps remember
 * which cached file object was already handled, so the work repeats only when the cache holds a
 * different file for that location.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationManager;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationState;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Subscribed on the mod event bus and only on the client, so onClientSetup runs once during client
 * setup.
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CutdownAnimClient {

    /**
     * Stays null until a load succeeds, so each call to getOrLoadCutdownAnimation retries the read
     * until then; after that, all models share this one instance.
     */
    private static Animation cachedCutdownAnimation;
    /**
     * Used together with injectedFiles: a location counts as handled only while the cache still
     * holds the same AnimationFile object that was processed for it.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private CutdownAnimClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration later on the main thread instead of inside the
        // parallel setup stage; the state name matches the key injected into the animation files
        // below.
        event.enqueueWork(() ->
                AnimationManager.getInstance().register(new AnimationState(
                        "parallel100",
                        ILoopType.EDefaultLoopTypes.LOOP,
                        0,
                        (maid, animEvent) -> {
                            // Id 140 is CutdownHandler.CUTDOWN_ANIM_ID, which the server sets and
                            // syncs. Injection happens when the state is checked for such a maid,
                            // just before true selects the state.
                            if (maid instanceof EntityMaid entityMaid && entityMaid.animationId == 140) {
                                ensureCutdownInjected(animEvent);
                                return true;
                            }
                            return false;
                        }
                ))
        );
    }

    /**
     * Injects the animation into each model's animation file at most once per cached file.
     */
    private static void ensureCutdownInjected(AnimationEvent<?> event) {
        // The location comes from the entity being animated, so each maid model gets its own check
        // and injection.
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        // 把 parallel100 动画注入到模型的动画文件中（若该文件尚未包含）
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // This is a reference comparison. A file reloaded into the cache under the same location
        // is a new object, so it fails this check and gets the animation injected again.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }
        // An existing parallel100 entry, either from the model's own file or from an earlier
        // injection, is left as it is.
        if (animFile != null && animFile.getAnimation("parallel100") == null) {
            Animation cutdownAnim = getOrLoadCutdownAnimation();
            if (cutdownAnim != null) {
                animFile.putAnimation("parallel100", cutdownAnim);
            }
        }
        // The location is marked even if the file was absent or loading failed, so that model is
        // not retried until the cache holds another file for it.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    /**
     * Reads the resource through the client resource manager and deserializes only
     * animations.parallel100 with the cache's parser. A missing resource, a parse error or any
     * other exception is swallowed, and a missing key also leaves the cache null, so null is
     * returned.
     */
    private static Animation getOrLoadCutdownAnimation() {
        if (cachedCutdownAnimation != null) {
            return cachedCutdownAnimation;
        }
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", "geckolib/animations/cutdown.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("parallel100")) {
                        JsonElement element = animations.get("parallel100");
                        // The deserializer takes a name and element pair, so one is built here for
                        // the single animation.
                        Map.Entry<String, JsonElement> entry = Map.entry("parallel100", element);
                        cachedCutdownAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return cachedCutdownAnimation;
    }
}
