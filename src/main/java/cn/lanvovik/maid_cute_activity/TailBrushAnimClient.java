/*
 * Registers a client key binding for brushing a maid's tail and acts on its presses each client
 * tick. The default key comes from the mod config when the mappings are registered. The nested
 * handler empties the binding's pending clicks at the end of each tick. For each click made while
 * the crosshair is on an EntityMaid, it sends a TailBrushPacket with that maid's entity id to the
 * server.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 客户端：「摸尾巴」按键注册。
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class TailBrushAnimClient {

    /**
     * Stays null until the key-mapping registration event fires, which is why the tick handler
     * checks for null.
     */
    private static KeyMapping tailBrushKey;

    public static KeyMapping getTailBrushKey() {
        return tailBrushKey;
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The configured code sets only the binding's default key. It is read once at
        // registration, so later config changes do not affect it in this session.
        int keyCode = ModConfig.CONFIG.tailBrushKeyCode.get();
        tailBrushKey = new KeyMapping(
                "key.maid_cute_activity.tail_brush",
                InputConstants.Type.KEYSYM,
                keyCode,
                "key.categories.maid_cute_activity"
        );
        event.register(tailBrushKey);
    }

    /** 按键点击时，准星指向女仆就发送 TailBrushPacket。 */
    @EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
    public static final class KeyHandler {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            KeyMapping key = getTailBrushKey();
            // With no player, the method returns before consuming, so clicks stay queued until a
            // player exists.
            if (key == null || mc.player == null) return;
            // Draining every queued click sends one packet per press made since the last tick.
            // Clicks made while not aiming at a maid are used up without sending anything.
            while (key.consumeClick()) {
                if (mc.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof EntityMaid maid) {
                    PacketDistributor.sendToServer(new TailBrushPacket(maid.getId()));
                }
            }
        }
    }
}
