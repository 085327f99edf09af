/*
 * Adds a looping "baotou" maid animation on the client: at setup it registers a state whose
 * predicate runs while a maid's animationId is 103. Each time the predicate fires, it makes sure
 * the maid's GeckoLib animation file holds a "baotou" entry, copying one loaded once from this
 * mod's newidle animation resource into files that lack it. The loaded animation and the set of
 * handled file locations are static and shared by every maid. The state ends itself by resetting
 * animationId after two minutes.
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
 * Subscribed on the mod bus for the client only, so onClientSetup runs during client setup and
 * never on a dedicated server.
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BaotouAnimClient {
    private static final int BAOTOU_ANIM_ID = 103;
    /**
     * 120,000 ms is two minutes, measured from the maid's animationRecordTime.
     */
    private static final long BAOTOU_ANIM_MAX_DURATION_MS = 120_000L;

    /**
     * Null until the resource loads; once set, the same instance is put into every file and is
     * never cleared.
     */
    private static Animation cachedBaotouAnimation;

    /**
     * Animation file locations already handled; ensureBaotouInjected decides when one is
     * revisited.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers registration to the main thread, since client setup may run in
        // parallel with other mods.
        event.enqueueWork(() -> {
            AnimationManager.getInstance().register(new AnimationState("baotou", ILoopType.EDefaultLoopTypes.LOOP, 2, (maid, animEvent) -> {
                // Plays while the maid carries BAOTOU_ANIM_ID, and resets it once the max duration has passed.
                if (maid instanceof EntityMaid entityMaid && entityMaid.animationId == BAOTOU_ANIM_ID) {
                    // Injection happens before the time check, so the file has the animation
                    // whenever this state plays.
                    ensureBaotouInjected(animEvent);
                    // For example, a record time of 10,000 ms checked at 131,000 ms gives 121,000
                    // > 120,000, so the id is reset to 0 and later frames skip this state as well.
                    if (System.currentTimeMillis() - entityMaid.animationRecordTime > BAOTOU_ANIM_MAX_DURATION_MS) {
                        entityMaid.animationId = 0;
                        return false;
                    }
                    return true;
                }
                return false;
            }));
        });
    }

    /**
     * Runs once per animation file location, and again when its cached file lacks "baotou" while
     * the animation is loaded, as after a resource reload. The location is recorded even when
     * nothing was added, so a failed load is not retried. A model that already has its own
     * "baotou" keeps it.
     */
    private static void ensureBaotouInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Skips only when the location is recorded and there is nothing to do: no cached file, no
        // loaded animation to add, or a file that already holds baotou.
        if (injectedModels.contains(animLocation)
                && (animFile == null || cachedBaotouAnimation == null || animFile.getAnimation("baotou") != null)) return;
        if (animFile != null && animFile.getAnimation("baotou") == null) {
            Animation baotouAnim = getOrLoadBaotouAnimation();
            if (baotouAnim != null) {
                animFile.putAnimation("baotou", baotouAnim);
            }
        }

        injectedModels.add(animLocation);
    }

    private static Animation getOrLoadBaotouAnimation() {
        if (cachedBaotouAnimation != null) {
            return cachedBaotouAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "geckolib/animations/newidle.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Only the animations.baotou object is taken; other entries in the resource are
                // ignored, and if it is absent the cache stays null.
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("baotou")) {
                        JsonElement baotouElement = animations.get("baotou");
                        // The deserializer takes a name/element pair, so one is built with the key
                        // baotou.
                        Map.Entry<String, JsonElement> entry = Map.entry("baotou", baotouElement);
                        cachedBaotouAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception e) {
            // Missing or unreadable resource: leave the animation unloaded.
        }

        // Null when the load failed or found no baotou; a later call reads the resource again
        // because nothing was cached.
        return cachedBaotouAnimation;
    }
}
