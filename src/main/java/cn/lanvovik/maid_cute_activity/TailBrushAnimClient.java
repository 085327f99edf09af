package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * 客户端：「摸尾巴」按键注册。
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class TailBrushAnimClient {

    private static KeyMapping tailBrushKey;

    /**
     * Returns null until RegisterKeyMappingsEvent has fired.
     */
    public static KeyMapping getTailBrushKey() {
        return tailBrushKey;
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The config is read once, at registration. The value becomes the mapping's default key,
        // and later config changes do not rebind it.
        int keyCode = ModConfig.CONFIG.tailBrushKeyCode.get();
        tailBrushKey = new KeyMapping(
                "key.maid_cute_activity.tail_brush",
                InputConstants.Type.KEYSYM,
                keyCode,
                "key.categories.maid_cute_activity"
        );
        event.register(tailBrushKey);
    }
}
