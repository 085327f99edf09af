/*
 * Runs each damage event on a maid through a chain of checks: config switches, other active
 * actions, the attacker type and a health threshold. If every check passes, it sends a ScarePacket
 * to nearby clients, which then track the scare duration themselves. Nothing is stored here, and
 * each hit is judged on its own.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Server-side: maid receives attack from a player -> play scare on that maid, broadcast to nearby.
 * Only scares when the attacker is a player; mob/block damage does not trigger scare.
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class ScareHandler {

    private ScareHandler() {}

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        // Only the server side goes on to broadcast.
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.scareEnabled.get()) return;

        // 其他动作进行中时不播放惊吓
        if (PullearHandler.isPullearActive(maid)) return;
        if (LonelinessHandler.isChokeActive(maid)) return;
        if (WbhurtHandler.isWbhurtActive(maid)) return;
        if (HangMaidHandler.isHangActive(maid)) return;
        if (HangTypeHandler.isHangTypeActive(maid)) return;
        // 排除 pullwb 扇尾攻击伤害
        if (PullwbHandler.isPullTailHit(maid, event.getSource())) return;

        // getEntity gives the responsible entity, so a player's projectile still counts. Damage
        // with no entity yields null and fails the instanceof.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player)) return;

        int minHealthPercent = ModConfig.CONFIG.scareMinHealthPercent.get();
        if (minHealthPercent > 0) {
            // Health is read before this damage applies. Example: 8 of 20 health is 40%, so a
            // minimum of 50 blocks the scare; a minimum of 0 skips the check.
            float percent = (maid.getHealth() / maid.getMaxHealth()) * 100f;
            if (percent < minHealthPercent) return;
        }

        // Seconds become ticks at 20 per second, so 3 seconds gives 60. The client adds this to
        // its own game time.
        int durationTicks = ModConfig.CONFIG.scareDurationSeconds.get() * 20;

        NetworkHandler.sendToNearby(maid, new ScarePacket(maid.getUUID(), durationTicks));
    }
}
