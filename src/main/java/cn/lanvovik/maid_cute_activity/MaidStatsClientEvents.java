/*
 * Registers a configurable key and, on each client tick, turns presses of it into stats requests
 * for the tamed, living maid under the crosshair. The outer class runs on the mod bus and stores
 * the KeyMapping in a static field when keys are registered. The nested handler runs on the game
 * bus every tick and reads that field, so it does nothing until registration has filled it. Each
 * accepted press sends one MaidStatsRequestPacket with the maid's entity id, and the server
 * answers with a MaidStatsSyncPacket.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side key registration and key-press handling for the maid stats GUI.
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MaidStatsClientEvents {
    private static KeyMapping maidStatsKey;

    public static KeyMapping getMaidStatsKey() {
        return maidStatsKey;
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The config value is read once, here, and only sets the mapping's default key; later
        // config changes are not read by this method.
        int keyCode = ModConfig.CONFIG.maidStatsKeyCode.get();
        maidStatsKey = new KeyMapping(
            "key.maid_cute_activity.maid_stats",
            InputConstants.Type.KEYSYM,
            keyCode,
            "key.categories.maid_cute_activity"
        );
        event.register(maidStatsKey);
    }

    @EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
    public static final class KeyHandler {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) return;

            if (!ModConfig.CONFIG.maidStatsEnabled.get()) return;

            KeyMapping key = getMaidStatsKey();
            // Null means the registration event has not fired yet.
            if (key == null) return;

            // consumeClick drains every press queued since the last tick. Presses that fail a
            // check below are still consumed, so they are not retried next tick. Two valid presses
            // in one tick send two requests.
            while (key.consumeClick()) {
                if (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.ENTITY) {
                    continue;
                }
                EntityHitResult hitResult = (EntityHitResult) mc.hitResult;
                if (!(hitResult.getEntity() instanceof EntityMaid maid)) {
                    continue;
                }

                if (!maid.isTame() || !maid.isAlive()) {
                    continue;
                }

                if (mc.player.isShiftKeyDown()) {
                    // Shift + key doesn't open the stats GUI
                    continue;
                }

                PacketDistributor.sendToServer(
                        new MaidStatsRequestPacket(maid.getId()));
            }
        }
    }
}
