/*
 * Registers a looping "painfulbeg" state with the maid animation manager during client setup. The
 * state's condition matches a maid whose animationId is 166. Before matching, it makes sure the
 * GeckoLib animation file cached for that maid's model holds a "painfulbeg" clip. The clip is
 * parsed once from this mod's resource JSON and kept in cachedPainfulBegAnimation. That one
 * instance is copied into each model file that lacks the clip. injectedModels records each handled
 * file location, so repeat calls made from the condition return early.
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
 * 客户端动画注入：为 EntityMaid 注入 painfulbeg 动画
 * 使用 GeckoLib 动画注册机制
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PainfulBegAnimClient {
    /**
     * painfulbeg 动画对应的动画 ID。
     */
    public static final int PAINFULBEG_ANIM_ID = 166;

    /**
     * 缓存的动画实例；只从资源包读取一次，避免每帧重复解析 JSON。
     */
    private static Animation cachedPainfulBegAnimation;

    /**
     * 已注入动画的模型 ID 缓存，避免重复处理。
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    /**
     * Only static members are used, so instances are not created.
     */
    private PainfulBegAnimClient() {}

    /** 客户端初始化：注册动画切换条件，确保动画控制系统使用。 */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration until after the parallel setup phase, so the manager
        // is not touched from a setup worker thread.
        event.enqueueWork(() -> AnimationManager.getInstance()
                .register(new AnimationState("painfulbeg", ILoopType.EDefaultLoopTypes.LOOP, 0,
                        (maid, animEvent) -> {
                            // The predicate receives any animatable, so the instanceof test keeps
                            // other entities and maids playing other ids out of this state.
                            // Injection runs before the true result, so the model file holds the
                            // clip when this state is chosen.
                            if (maid instanceof EntityMaid entityMaid
                                    && entityMaid.animationId == PAINFULBEG_ANIM_ID) {
                                ensurePainfulBegInjected(animEvent);
                                return true;
                            }
                            // Returning false lets other registered states handle the maid.
                            return false;
                        })));
    }

    /**
     * 客户端注入 painfulbeg 动画。
     * 使用 GeckoLib 动画注册机制：putAnimation，确保动画控制系统能识别。
     */
    public static void ensurePainfulBegInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A recorded location returns early unless three things hold: its file exists, that file
        // lacks the clip, and a clip is loaded. Example: a reload replaces the file with one
        // lacking "painfulbeg" while the cache holds the clip, so none of the three exit
        // conditions holds and the clip is put back.
        if (injectedModels.contains(animLocation)
                && (animFile == null || animFile.getAnimation("painfulbeg") != null
                        || cachedPainfulBegAnimation == null)) {
            return;
        }

        // A clip the model already defines is kept, and a location with no cached file gets
        // nothing yet. Loading happens only here, so a location first seen without a file gets the
        // clip later only if the cache has been filled by another location.
        if (animFile != null && animFile.getAnimation("painfulbeg") == null) {
            Animation painfulBegAnim = getOrLoadPainfulBegAnimation();
            if (painfulBegAnim != null) {
                animFile.putAnimation("painfulbeg", painfulBegAnim);
            }
        }

        // Recorded whether or not an animation was added; a recorded location is only handled again
        // when its current file lacks the clip while the clip is loaded, as after a reload.
        injectedModels.add(animLocation);
    }

    /**
     * 从资源包读取并缓存 painfulbeg 动画。
     */
    private static Animation getOrLoadPainfulBegAnimation() {
        // A failed load leaves the cache null, so every call that reaches this point opens and
        // parses the resource again.
        if (cachedPainfulBegAnimation != null) {
            return cachedPainfulBegAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
                "geckolib/animations/painfulbeg.animation.json");

        try {
            Minecraft mc = Minecraft.getInstance();
            // getResourceOrThrow throws when no pack supplies the file; the catch below turns that
            // into a null result.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            // try-with-resources closes the resource stream even when parsing throws.
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("painfulbeg")) {
                        JsonElement element = animations.get("painfulbeg");
                        // The deserializer takes a name/element pair, the same shape as an entry
                        // of the JSON "animations" object.
                        Map.Entry<String, JsonElement> entry = Map.entry("painfulbeg", element);
                        cachedPainfulBegAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry,
                                GeckoLibCache.getInstance().parser
                        );
                    }
                }
            }
        } catch (Exception e) {
            // 资源缺失或解析失败时静默忽略，避免客户端崩溃。
        }

        // This is null when the resource, the "animations" object or the "painfulbeg" key is
        // missing, or when parsing failed.
        return cachedPainfulBegAnimation;
    }
}
