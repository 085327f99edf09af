/*
 * Handles the client side of head petting. It registers a key whose default comes from config. On
 * every client tick it turns queued presses into a PetHeadPacket for the maid under the crosshair.
 * ensurePetHeadInjected adds a "pet_head" clip to the GeckoLib animation file cached for the
 * model's file location. The clip is parsed once from this mod's resource JSON and shared by every
 * model. injectedModels limits each location to one full pass, and later calls only restore the
 * clip if a new file lacks it. getPetHeadKey returns null until key registration has run, and the
 * tick handler skips work until then.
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
 * 客户端动画注入：为 EntityMaid 注入 pet_head 动画
 * 使用实体传入的实际模型位置，避免硬编码导致的模型不匹配问题
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PetHeadAnimClient {
    /**
     * This is null until onRegisterKeyMappings runs; the tick handler checks for that.
     */
    private static KeyMapping petHeadKey; // 抚摸快捷键

    /**
     * One parsed instance is shared by every model file it is put into. It stays null until a load
     * succeeds.
     */
    private static Animation cachedPetHeadAnimation;
    private static final Set<ResourceLocation> injectedModels = new HashSet<>(); // 已注入的模型缓存，避免重复处理
    /** 获取抚摸快捷键（用于检测按键状态）。 */
    public static KeyMapping getPetHeadKey() {
        return petHeadKey;
    }

    /** 注册抚摸快捷键。 */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The config value is read once, when mappings are registered, and becomes the mapping's
        // default key.
        int keyCode = ModConfig.CONFIG.petHeadKeyCode.get();
        petHeadKey = new KeyMapping("key.maid_cute_activity.pet_head",
            InputConstants.Type.KEYSYM, keyCode, "key.categories.maid_cute_activity");
        event.register(petHeadKey);
    }

    /**
     * 客户端注入 pet_head 动画：从实体动画事件获取实际模型位置，
     * 每个模型只处理一次。
     */
    public static void ensurePetHeadInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // For a recorded location, the only remaining work is restoring the clip. That happens
        // when the current file lacks it and a clip has been loaded. Without a loaded clip the
        // call returns here, so the resource is not read again for this location.
        if (injectedModels.contains(animLocation)) {
            // A reload may have replaced the cached file, so put the loaded animation back if it is gone.
            if (animFile != null && cachedPetHeadAnimation != null && animFile.getAnimation("pet_head") == null) {
                // The same cached Animation instance is put back rather than parsed again.
                animFile.putAnimation("pet_head", cachedPetHeadAnimation);
            }
            return; // 已处理过的模型，快速返回
        }

        // A file not yet in GeckoLibCache gets nothing added but is still recorded below.
        // A pet_head already defined in the model's own file is kept, not replaced.
        if (animFile != null && animFile.getAnimation("pet_head") == null) {
            // 仅在动画不存在时加载。加载失败（返回 null）也会继续执行以标记该模型已处理，避免重复尝试
            Animation petHeadAnim = getOrLoadPetHeadAnimation();
            if (petHeadAnim != null) {
                animFile.putAnimation("pet_head", petHeadAnim);
            }
        }

        // The location is recorded even when the file was absent or loading failed. Later calls
        // then take the fast path above.
        injectedModels.add(animLocation);
    }

    /**
     * Returns the cached clip, or reads the "pet_head" entry from the resource JSON and caches it.
     * Failures give null and leave the cache empty, so a later call can try again.
     */
    private static Animation getOrLoadPetHeadAnimation() {
        if (cachedPetHeadAnimation != null) {
            return cachedPetHeadAnimation;
        }

        // 直接从资源包读取原始 JSON
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "geckolib/animations/pet_head.animation.json");
        
        try {
            Minecraft mc = Minecraft.getInstance();
            // This throws when the resource is missing; the catch below absorbs it.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // 解析原始 JSON 数据
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("pet_head")) {
                        // 只提取 pet_head 动画
                        JsonElement petHeadElement = animations.get("pet_head");
                        // 反序列化 pet_head 动画数据
                        Map.Entry<String, JsonElement> entry = Map.entry("pet_head", petHeadElement);
                        // The deserializer uses the GeckoLib cache's shared parser for the clip's
                        // expressions.
                        cachedPetHeadAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
            // 资源缺失或解析失败时忽略
        }

        // Null here means the resource, the "animations" object or the "pet_head" key was missing,
        // or parsing failed.
        return cachedPetHeadAnimation;
    }

    /** 按键点击时，准星指向女仆就发送 PetHeadPacket。 */
    @EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
    public static final class KeyHandler {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            // Runs after each client tick.
            Minecraft mc = Minecraft.getInstance();
            KeyMapping key = getPetHeadKey();
            // Nothing is consumed before the key is registered or while no player exists.
            if (key == null || mc.player == null) return;
            // Each queued press is drained here. A press sends one packet only if the crosshair is
            // on a maid; presses aimed elsewhere are consumed and dropped.
            while (key.consumeClick()) {
                if (mc.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof EntityMaid maid) {
                    // Only the maid's network entity id is sent. Ownership and state checks happen
                    // in the server handler.
                    PacketDistributor.sendToServer(new PetHeadPacket(maid.getId()));
                }
            }
        }
    }
}
