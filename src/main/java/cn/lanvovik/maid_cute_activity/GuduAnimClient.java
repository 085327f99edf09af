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
 * Registers a "gudu" maid animation state and injects the "gudu" animation,
 * read from the mod's newidle.animation.json, into each model's cached
 * GeckoLib animation file that lacks it.
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GuduAnimClient {
    /**
     * Matched against maid.animationId to select this state.
     */
    private static final int GUDU_ANIM_ID = 101;
    /** Safety timeout after which the gudu animation is reset. */
    private static final long GUDU_ANIM_MAX_DURATION_MS = 60_000L;

    /** Cached gudu animation parsed once. */
    private static Animation cachedGuduAnimation;
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel setup.
        event.enqueueWork(() -> AnimationManager.getInstance().register(
                new AnimationState("gudu", ILoopType.EDefaultLoopTypes.PLAY_ONCE, 2,
                        (maid, animEvent) -> {
                            if (maid instanceof EntityMaid entityMaid &&
                                    entityMaid.animationId == GUDU_ANIM_ID) {
                                // Injection happens before returning true, so the model's
                                // animation file already holds "gudu" when this state is chosen.
                                ensureGuduInjected(animEvent);
                                // After 60 000 ms the id is reset on this client only, and the
                                // state stops matching.
                                if (System.currentTimeMillis() - entityMaid.animationRecordTime
                                        > GUDU_ANIM_MAX_DURATION_MS) {
                                    entityMaid.animationId = 0;
                                    return false;
                                }
                                return true;
                            }
                            return false;
                        })));
    }

    /**
     * Inject the parsed gudu animation into the model's cached AnimationFile.
     * Called from the condition predicate before GeckoLib needs the animation.
     */
    private static void ensureGuduInjected(AnimationEvent<?> event) {
        var animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A location is marked even when the file was missing or loading failed; a marked one is
        // tried again only if its file lacks "gudu" while the parsed animation is cached, as when
        // a resource reload rebuilt the file. This set is never cleared here.
        if (injectedModels.contains(animLocation) && (animFile == null
                || animFile.getAnimation("gudu") != null || cachedGuduAnimation == null)) return;
        // A model that defines its own "gudu" keeps it.
        if (animFile != null && animFile.getAnimation("gudu") == null) {
            Animation guduAnim = getOrLoadGuduAnimation();
            if (guduAnim != null) {
                animFile.putAnimation("gudu", guduAnim);
            }
        }
        injectedModels.add(animLocation);
    }

    /**
     * Parse the gudu entry from newidle.animation.json and cache it.
     * Returns null if the file or entry can't be read.
     */
    private static Animation getOrLoadGuduAnimation() {
        // Only a successful parse is cached, so a failed load is retried the next time a new model
        // location comes up.
        if (cachedGuduAnimation != null) return cachedGuduAnimation;

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", "geckolib/animations/newidle.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // A top-level value that is not an object throws here. Like any read or parse
                // failure, it is swallowed below, leaving the result null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("gudu")) {
                        JsonElement guduElement = animations.get("gudu");
                        Map.Entry<String, JsonElement> entry =
                                Map.entry("gudu", guduElement);
                        cachedGuduAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {}
        return cachedGuduAnimation;
    }
}
