/*
 * On client setup, registers eight looping animation states with the maid mod's AnimationManager,
 * one per entry of DANCE_NAMES. Each state is active while a maid's animationId equals 126 plus
 * that entry's index. When a state matches, its predicate makes sure the maid's cached GeckoLib
 * animation file contains all eight dances, copying them in from moredance.animation.json. That
 * file is parsed at most once per session into CACHED, and injectedModels records which file
 * locations have been handled.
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
 * 客户端动画注册：将 moredance.animation.json 中的 dance1~dance8
 * 注册到 GeckoLib 动画系统，供女仆执行对应 animationId 的舞蹈动画。
 *
 * animationId 与舞蹈的对应关系：
 *  126=dance1, 127=dance2, 128=dance3, 129=dance4,
 *  130=dance5, 131=dance6, 132=dance7, 133=dance8
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MoreDanceAnimClient {

    private static final ResourceLocation ANIM_MAIN_ID = ResourceLocation.fromNamespaceAndPath(
            "maid_cute_activity",
            "geckolib/animations/moredance.animation.json"
    );

    // 按 dance 编号对应的动画名称（用于查找 JSON 里的 key）
    private static final String[] DANCE_NAMES = {
            "dance1", "dance2", "dance3", "dance4",
            "dance5", "dance6", "dance7", "dance8"
    };

    // 缓存每个 dance 的 Animation 对象（懒加载）
    private static final Animation[] CACHED = new Animation[8];
    /**
     * Set on the first load attempt whether it succeeds or not. After a failure every CACHED slot
     * stays null and no dance is injected for the rest of the session.
     */
    private static boolean LOADED = false;

    // 已注入到 GeckoLib 缓存的模型 ID（防重复注入）
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private MoreDanceAnimClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel mod setup, not on a
        // setup worker thread.
        event.enqueueWork(() -> {
            // 注册 8 个舞蹈动画状态
            AnimationManager manager = AnimationManager.getInstance();
            for (int i = 0; i < DANCE_NAMES.length; i++) {
                // Per-iteration copies for the lambda; for i = 2 the state is dance3 and it
                // matches animationId 128.
                final int danceIndex = i;
                final String danceName = DANCE_NAMES[i];
                AnimationState state = new AnimationState(danceName, ILoopType.EDefaultLoopTypes.LOOP, 0,
                    (maid, animEvent) -> {
                        // Injection only runs on the path where the state is active, so a maid
                        // whose animationId never falls in 126 to 133 never triggers it.
                        if (maid instanceof EntityMaid entityMaid && entityMaid.animationId == 126 + danceIndex) {
                            ensureDanceInjected(animEvent, danceName);
                            return true;
                        }
                        return false;
                    });
                manager.register(state);
            }
        });
    }

    /**
     * 在舞蹈动画状态的条件判断中调用，将 dance 动画注入 GeckoLib 动画缓存（每个动画文件只注入一次）。
     */
    private static void ensureDanceInjected(AnimationEvent<?> event, String danceName) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Skips when the location was handled and either no file is cached or the requested dance
        // is present. Unlike MoreAnimeClient, no file identity is stored. A reloaded file lacking
        // dance3 fails this test and is patched again. If dance3 could not be loaded, the loop
        // below reruns on every evaluation for that dance.
        if (injectedModels.contains(animLocation) && (animFile == null || animFile.getAnimation(danceName) != null)) {
            return;
        }

        // All eight missing dances are added at once, not only the one requested; dances the file
        // already defines are kept.
        if (animFile != null) {
            for (int i = 0; i < DANCE_NAMES.length; i++) {
                if (animFile.getAnimation(DANCE_NAMES[i]) == null) {
                    Animation anim = getOrLoadDanceAnimation(i);
                    if (anim != null) {
                        animFile.putAnimation(DANCE_NAMES[i], anim);
                    }
                }
            }
        }

        injectedModels.add(animLocation);
    }

    /**
     * 从 moredance.animation.json 加载第 danceIndex（0-based）个舞蹈动画。
     * 一次性加载全部 8 个并缓存，避免重复读文件。
     */
    private static Animation getOrLoadDanceAnimation(int danceIndex) {
        loadAllDancesOnce();
        // danceIndex must be within 0 to 7. CACHED has a fixed length of 8, so adding a name to
        // DANCE_NAMES also needs a larger array.
        return CACHED[danceIndex];
    }

    private static void loadAllDancesOnce() {
        if (LOADED) return;
        LOADED = true;

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(ANIM_MAIN_ID);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // Returning here leaves every slot null; LOADED is already true, so the file is
                // not read again.
                if (root == null || !root.has("animations")) return;
                JsonObject animations = root.getAsJsonObject("animations");

                for (int i = 0; i < DANCE_NAMES.length; i++) {
                    String danceName = DANCE_NAMES[i];
                    // A missing key leaves only that slot null; the other dances still load.
                    if (animations.has(danceName)) {
                        JsonElement elem = animations.get(danceName);
                        Map.Entry<String, JsonElement> entry = Map.entry(danceName, elem);
                        CACHED[i] = JsonAnimationUtils.deserializeJsonToAnimation(entry,
                                GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
            // 资源缺失或解析失败时保持 null，避免渲染崩溃
        }
    }
}
