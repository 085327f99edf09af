/*
 * Keeps the client-side view of which maids are in the afraid state and drives their animation
 * controller from it. Packets reach onPacket, which stores an end time in client game ticks, or
 * clears the maid when the duration is zero or less. The animation controller polls
 * isAfraidWeaponActive, which expires entries against the maid's level time. While a maid is
 * active, tickAfraidWeaponParallel starts the looping afraid animation once per active period.
 * Before that, it patches the model's animation file with a clip loaded once from this mod's
 * resources and shared by all models.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;

/**
 * 加盾武器防御动作 — 客户端动画部分。
 * <p>
 * 缓存服务端广播的触发状态，并在首次播放时向女仆模型的 {@link AnimationFile} 注入 afraid 动画。
 * 该类直接访问 {@link Minecraft} 与 {@link GeckoLibCache}，只应在客户端加载。
 */
public final class AfraidWeaponAnimClient {

    // EntityMaid 上 GeckoLib3 parallel 槽位的 key
    public static final String PARALLEL_SLOT_NAME = "parallel0";
    /**
     * Used as the key injected into the animation file, the name the controller requests and the
     * entry read from the resource JSON, so all three must match.
     */
    public static final String AFRAID_ANIM_NAME = "afraid";

    // 客户端缓存：Packet 广播过来的 maid 加盾结束时刻
    private static final Map<UUID, Long> AFRAID_END_GAME_TIME = new ConcurrentHashMap<>();
    // 客户端：已开始播放 afraid 动画的 maid UUID 集合
    private static final Set<UUID> AFRAID_PLAYING = ConcurrentHashMap.newKeySet();

    /**
     * Set only after a successful parse and then shared by every model. It stays null after a
     * failed load, so the next call tries again.
     */
    private static Animation cachedAfraidAnimation;
    /**
     * Animation file locations already patched. Being listed alone does not skip work, because
     * ensureAfraidInjected also checks that the clip is still in the live file.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private AfraidWeaponAnimClient() {
    }

    // ===== 公开 API：Packet → 客户端缓存更新 =====

    public static void onPacket(UUID maidId, int durationTicks) {
        // Zero or less means stop. Dropping the playing mark as well lets a later trigger start
        // the animation again from the beginning.
        if (durationTicks <= 0) {
            AFRAID_END_GAME_TIME.remove(maidId);
            AFRAID_PLAYING.remove(maidId);
            return;
        }
        // 按客户端 gameTime 计算结束时刻
        Level level = Minecraft.getInstance().level;
        // Without a client level there is no clock to measure against, so the packet is dropped.
        if (level == null) return;
        // The end is kept in client ticks: 100 ticks received at client time 5000 stores 5100. A
        // repeated packet only moves the end and leaves the playing mark, so a running loop is not
        // restarted.
        AFRAID_END_GAME_TIME.put(maidId, level.getGameTime() + durationTicks);
    }

    // ===== 公开 API：动画控制器 → 加盾动作判定 =====

    public static boolean isAfraidWeaponActive(EntityMaid maid) {
        // Excluded models never report active, so the controller keeps their normal animations.
        if (AnimBookData.isExcluded(maid)) return false;
        Long endTick = AFRAID_END_GAME_TIME.get(maid.getUUID());
        if (endTick == null) return false;
        // Expiry is checked lazily. With an end of 5100, the call at time 5100 removes both
        // entries and returns false, so the next trigger sets the animation up anew.
        if (maid.level().getGameTime() >= endTick) {
            AFRAID_END_GAME_TIME.remove(maid.getUUID());
            AFRAID_PLAYING.remove(maid.getUUID());
            return false;
        }
        return true;
    }

    /**
     * 加盾期间每帧调用；每个 maid 只在首次进入时注入动画、清一次 animationCache 并设置循环播放 afraid。
     */
    public static void tickAfraidWeaponParallel(AnimationEvent<?> event, EntityMaid maid) {
        UUID id = maid.getUUID();
        // add returns true only when the UUID was absent, so the setup below runs once per active
        // period and later frames leave the loop alone.
        if (AFRAID_PLAYING.add(id)) {
            // 首次进入：确保 AnimationFile 已注入 afraid 动画 JSON
            ensureAfraidInjected(event);

            // 首次进入：清 animation cache + 立刻 setAnimation
            event.getController().clearAnimationCache();
            event.getController().setAnimation(
                    new AnimationBuilder().addAnimation(AFRAID_ANIM_NAME, ILoopType.EDefaultLoopTypes.LOOP));
        }
    }

    public static void stopAfraidWeapon(EntityMaid maid) {
        // Removing the mark makes the next tickAfraidWeaponParallel call during an active period
        // repeat the setup and restart the animation.
        AFRAID_PLAYING.remove(maid.getUUID());
    }

    // ===== AnimationFile 注入：直接向已加载 AnimationFile 补键 =====

    /**
     * 若模型的 {@link AnimationFile} 缺少 afraid 动画，则从本模组资源加载并补入；
     * 注入成功后记录在 injectedModels 中；文件未加载、加载失败或重载后缺少该动画时会再次尝试。
     */
    private static void ensureAfraidInjected(AnimationEvent<?> event) {
        // Patching is keyed by animation file location, so models sharing one file share one
        // patch.
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Skips only when this location was patched before and the clip is still present. A
        // reloaded cache without the clip falls through and is patched again.
        if (injectedModels.contains(animLocation) && animFile != null
                && animFile.getAnimation(AFRAID_ANIM_NAME) != null) return;
        // If the file is not cached yet, nothing is recorded and the next first entry tries again.
        if (animFile != null && animFile.getAnimation(AFRAID_ANIM_NAME) == null) {
            Animation afraidAnim = getOrLoadAfraidAnimation();
            // A failed load leaves the file unpatched and unrecorded.
            if (afraidAnim != null) {
                animFile.putAnimation(AFRAID_ANIM_NAME, afraidAnim);
                injectedModels.add(animLocation);
            }
        }
    }

    private static Animation getOrLoadAfraidAnimation() {
        if (cachedAfraidAnimation != null) return cachedAfraidAnimation;
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity",
                "geckolib/animations/afraid.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(
                    resource.open(), StandardCharsets.UTF_8)) {
                // A missing resource, a parse error or a non-object root all end in the empty
                // catch and leave the cache null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(AFRAID_ANIM_NAME)) {
                        JsonElement element = animations.get(AFRAID_ANIM_NAME);
                        // The deserializer takes a name-to-JSON entry, so the single clip is
                        // wrapped under the afraid key.
                        Map.Entry<String, JsonElement> entry =
                                Map.entry(AFRAID_ANIM_NAME, element);
                        cachedAfraidAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Null means the resource is absent or has no animations.afraid entry; it is not cached,
        // so the resource is read again next time.
        return cachedAfraidAnimation;
    }
}
