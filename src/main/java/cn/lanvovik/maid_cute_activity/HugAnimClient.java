/*
 * Client-side support for a hug action. It registers a key bound to the configured key code, loads
 * the hug animation from this mod's resources once, and adds it to each maid model's GeckoLib
 * animation file that has none. ensureHugInjected records which file object it last handled for
 * each model location, so a file replaced by a reload is handled again. The nested KeyHandler, on
 * the game event bus, turns presses of that key into HugPacket requests for the maid under the
 * crosshair.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HugAnimClient {
    /**
     * Null until RegisterKeyMappingsEvent fires, which is why KeyHandler checks it before use.
     */
    private static KeyMapping hugKey;
    private static Animation cachedHugAnimation;
    /**
     * Models are recorded even when injection failed, together with the animation file they were
     * tried on, so each model is tried only once per loaded animation file.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Last AnimationFile object seen for each model location, compared by identity in
     * ensureHugInjected.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    public static KeyMapping getHugKey() {
        return hugKey;
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The key code is read once at registration, so later changes to this config value do not
        // rebind the mapping.
        int keyCode = ModConfig.CONFIG.hugKeyCode.get();
        hugKey = new KeyMapping(
            "key.maid_cute_activity.hug",
            InputConstants.Type.KEYSYM,
            keyCode,
            "key.categories.maid_cute_activity"
        );
        event.register(hugKey);
    }

    /**
     * 首次为某个模型调用时，将 hug 动画注入该模型的 AnimationFile。
     */
    public static void ensureHugInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Skipped only when the location was handled before and GeckoLibCache still returns the
        // very same object; a reload that builds new files brings injection back.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;
        // A hug animation already in the model's file is never overwritten.
        if (animFile != null && animFile.getAnimation("hug") == null) {
            Animation hugAnim = getOrLoadHugAnimation();
            if (hugAnim != null) {
                animFile.putAnimation("hug", hugAnim);
            }
        }
        // Marked as done even if the file was missing or the load failed, so no retry is made for
        // this model until its animation file is replaced.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadHugAnimation() {
        // Once loaded, one Animation object is shared by every model and kept across resource
        // reloads; a failed load leaves it null, so the next model tries again.
        if (cachedHugAnimation != null) return cachedHugAnimation;

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
            "maid_cute_activity", "geckolib/animations/hug.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Expects the top-level animations object to hold a hug entry; that single entry
                // is wrapped as a map entry and deserialized with GeckoLib's parser.
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("hug")) {
                        var hugElement = animations.get("hug");
                        var entry = Map.<String, JsonElement>entry("hug", hugElement);
                        cachedHugAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                            entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
            // 文件不存在或解析失败
        }
        return cachedHugAnimation;
    }

    /** 按键点击时，准星指向女仆就发送 HugPacket。 */
    @EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
    public static final class KeyHandler {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            KeyMapping key = getHugKey();
            if (key == null || mc.player == null) return;
            // consumeClick drains every press queued since the last tick, so two quick presses
            // while aiming at a maid send two packets, and presses aimed elsewhere are discarded.
            while (key.consumeClick()) {
                if (mc.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof EntityMaid maid) {
                    // Sends the maid's network entity id, not her UUID.
                    PacketDistributor.sendToServer(new HugPacket(maid.getId()));
                }
            }
        }
    }
}
