/*
 * Drops two fur items when a maid whose model ID contains "fox" dies on the server. A concurrent
 * UUID set ensures each maid drops at most once, and every 200 game ticks that set is handed to
 * the shared cleanup call from maid ticks.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * 酒狐毛处理器。
 * <p>
 * - 女仆死亡时：判断是否为狐狸模型，是则掉落酒狐毛
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class WineFoxFurHandler {

    private WineFoxFurHandler() {}

    /** 死亡掉落数量 */
    private static final int DROP_COUNT = 2;

    /** 记录已掉落过的女仆（避免重复掉落） */
    private static final Set<UUID> DROPPED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * 女仆死亡时：判断是否为狐狸模型，是则掉落酒狐毛。
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only maid deaths on the server count; other entities and client-side events return at
        // once.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide) return;

        // 判断是否为狐狸模型
        if (!isFoxModelMaid(maid)) return;

        UUID maidId = maid.getUUID();
        // 每只女仆只掉落一次
        if (!DROPPED.add(maidId)) return;

        // 掉落酒狐毛
        maid.spawnAtLocation(new ItemStack(ModItems.WINE_FOX_FUR.get(), DROP_COUNT), 0);
    }

    /**
     * 判断女仆是否为狐狸模型。
     * 检查模型ID是否包含"fox"关键字。
     */
    public static boolean isFoxModelMaid(EntityMaid maid) {
        String modelId = maid.getModelId();
        // The match is case-insensitive and substring-based, so any model ID containing "Fox" or
        // "FOX" also qualifies; a null ID never does.
        return modelId != null && modelId.toLowerCase().contains("fox");
    }

    /**
     * 每 200 tick 执行女仆失效清理。
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide) return;
        // Like the weather handler, any maid's tick that lands on a multiple of 200 runs the
        // cleanup, so with several maids it can run more than once on that tick.
        if (((ServerLevel) maid.level()).getGameTime() % 200 == 0) {
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(((ServerLevel) maid.level()).getServer(), DROPPED);
        }
    }
}
