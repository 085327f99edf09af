/*
 * Client-side support for the choke action. It registers a key binding whose default key comes
 * from ModConfig, and a nested tick listener sends a ChokePacket for the maid under the crosshair
 * each time that key is clicked. ensureChokeInjected takes an animation event and adds the choke
 * animation to the model's GeckoLib animation file when the file has none. That animation is
 * parsed once from choke.animation.json and cached. cachedChokeAnimation and injectedModels are
 * static state shared across calls, so the file is not reloaded on every frame.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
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

/**
 * 客户端侧设置：
 * <ul>
 * <li>注册 key.maid_cute_activity.choke 按键绑定。</li>
 * <li>为女仆模型的动画文件注入 choke 动画。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ChokeAnimClient {
    /**
     * Assigned during key-mapping registration; it stays null until then, and the tick handler
     * checks for that.
     */
    private static KeyMapping chokeKey;

    public static KeyMapping getChokeKey() {
        return chokeKey;
    }

    /**
     * 缓存 choke 动画，避免每 tick 读取文件
     */
    private static Animation cachedChokeAnimation;

    /**
     * 已注入过 choke 动画的模型位置，避免每帧重复加载
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The configured key code becomes the binding's default key.
        int keyCode = ModConfig.CONFIG.chokeEventKeyCode.get();
        chokeKey = new KeyMapping(
                "key.maid_cute_activity.choke",
                InputConstants.Type.KEYSYM,
                keyCode,
                "key.categories.maid_cute_activity");
        event.register(chokeKey);
    }

    /**
     * 为当前模型的动画文件注入 choke 动画（来自 choke.animation.json），
     * 若该动画文件已自带 choke 则不覆盖。
     */
    public static void ensureChokeInjected(AnimationEvent<?> event) {
        // Animation files are keyed by the model's animation file location, so each distinct model
        // file is patched separately.
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (animFile == null) {
            return;
        }
        // Returns early when this location is already marked and either it now has choke or no
        // animation could be loaded. If a marked file no longer has choke while an animation is
        // cached, the code falls through and injects it again.
        if (injectedModels.contains(animLocation)
                && (animFile.getAnimation("choke") != null || cachedChokeAnimation == null)) {
            return;
        }

        // A choke animation that the file ships itself is never overwritten.
        if (animFile.getAnimation("choke") == null) {
            Animation chokeAnim = getOrLoadChokeAnimation();
            if (chokeAnim != null) {
                animFile.putAnimation("choke", chokeAnim);
            }
        }

        // The location is marked even when loading failed, so later frames for it return early
        // instead of reading the file again.
        injectedModels.add(animLocation);
    }

    /**
     * 获取或加载 choke 动画（带缓存）
     */
    private static Animation getOrLoadChokeAnimation() {
        // Only a successful parse is cached; while nothing is cached, each call reads the file
        // again, which happens when a new model location is seen.
        if (cachedChokeAnimation != null) {
            return cachedChokeAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
                "geckolib/animations/choke.animation.json");

        try {
            Minecraft mc = Minecraft.getInstance();
            // getResourceOrThrow throws when the resource is absent, and the catch below turns
            // that into a null result.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // Only animations.choke is deserialized; it is wrapped as a name/value map entry
                // because the GeckoLib deserializer takes an entry.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("choke")) {
                        var chokeElement = animations.get("choke");
                        var entry = Map.entry("choke", chokeElement);
                        cachedChokeAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry,
                                GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception e) {
            // 资源不存在或读取失败时静默跳过
        }

        return cachedChokeAnimation;
    }

    /** 按键点击时，准星指向女仆就发送 ChokePacket。 */
    @EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
    public static final class KeyHandler {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            KeyMapping key = getChokeKey();
            // Before registration or outside a world nothing is sent; with a null player the
            // pending clicks stay unconsumed.
            if (key == null || mc.player == null) return;
            // Draining consumeClick in a loop sends one packet per click made in this tick; clicks
            // made while not aiming at a maid are used up without sending anything.
            while (key.consumeClick()) {
                // The target comes from the client's crosshair hit result; the server then decides
                // whether the action applies.
                if (mc.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof EntityMaid maid) {
                    PacketDistributor.sendToServer(new ChokePacket(maid.getId()));
                }
            }
        }
    }
}
