/*
 * Adds a pullbackbell animation to the client's GeckoLib animation files for maids when needed. At
 * client setup it registers a play-once AnimationState named pullbackbell whose predicate fires
 * while a maid's animationId is 173. Before returning true, the predicate calls
 * ensurePullbackBellInjected, which looks up the entity's cached animation file and inserts the
 * animation if the file lacks it. The animation is parsed from this mod's own JSON resource and
 * kept in one static cache shared by all files.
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** 客户端：向女仆 GeckoLib 模型注入 pullbackBell 动画条目。 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PullbackBellAnimClient {

    public static final int PULLBACKBELL_ANIM_ID = 173;

    /**
     * Stays null until a load succeeds, so a failed load is tried again the next time a new
     * location needs it.
     */
    private static Animation cachedPullbackBellAnimation = null;
    /**
     * Together with injectedFiles, this set makes injection run once for each cached file
     * instance.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    // The animation file each location was handled with; a resource reload replaces it.
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private PullbackBellAnimClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration is queued with enqueueWork so that it runs on the main thread.
        event.enqueueWork(() -> AnimationManager.getInstance().register(new AnimationState(
                "pullbackbell",
                ILoopType.EDefaultLoopTypes.PLAY_ONCE,
                0,
                (maid, animEvent) -> {
                    // Injection happens lazily inside the predicate, on the first animation pass
                    // for a maid with this id; the file location comes from the event's entity.
                    if (maid instanceof EntityMaid entityMaid && entityMaid.animationId == PULLBACKBELL_ANIM_ID) {
                        ensurePullbackBellInjected(animEvent);
                        return true;
                    }
                    return false;
                }
        )));
    }

    public static void ensurePullbackBellInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Each cached animation file is handled once; a resource reload that replaces it is handled
        // again. It is marked even if the file is absent or the load fails, so that file is not
        // retried.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }
        // A file that already defines pullbackbell, from its own JSON or from an earlier
        // injection, is left unchanged.
        if (animFile != null && animFile.getAnimation("pullbackbell") == null) {
            Animation pullbackBellAnim = getOrLoadPullbackBellAnimation();
            // When loading fails, nothing is inserted, yet the location is still marked as handled
            // below.
            if (pullbackBellAnim != null) {
                animFile.putAnimation("pullbackbell", pullbackBellAnim);
            }
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadPullbackBellAnimation() {
        if (cachedPullbackBellAnimation != null) {
            return cachedPullbackBellAnimation;
        }
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity",
                "geckolib/animations/pullbackbell.animation.json"
        );
        // Any failure, such as a missing resource, malformed JSON, a root that is not an object or
        // a deserialization error, is swallowed and leaves the cache null, so the caller receives
        // null.
        try {
            Minecraft mc = Minecraft.getInstance();
            var resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    // Only the pullbackbell entry under animations is read; any other animations
                    // in the file are ignored.
                    if (animations.has("pullbackbell")) {
                        JsonElement element = animations.get("pullbackbell");
                        // The entry is wrapped as a name and JSON pair because
                        // deserializeJsonToAnimation takes both together, along with
                        // GeckoLibCache's shared parser.
                        Map.Entry<String, JsonElement> entry = Map.entry("pullbackbell", element);
                        cachedPullbackBellAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return cachedPullbackBellAnimation;
    }
}
