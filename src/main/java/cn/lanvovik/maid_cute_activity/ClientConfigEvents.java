package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;

/** Applies saved config keycodes to custom keybindings. */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientConfigEvents {

    private ClientConfigEvents() {}

    // The bus refuses listeners on the abstract ModConfigEvent, so first load and later reloads
    // are subscribed one by one.
    @SubscribeEvent
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        onConfigLoaded(event);
    }

    @SubscribeEvent
    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        onConfigLoaded(event);
    }

    public static void onConfigLoaded(ModConfigEvent event) {
        // Only this mod's config is handled; both first load and later reloads re-apply the keys.
        if (!"maid_cute_activity".equals(event.getConfig().getModId())) return;
        set(ChokeAnimClient.getChokeKey(), ModConfig.CONFIG.chokeEventKeyCode.get());
        set(HugAnimClient.getHugKey(), ModConfig.CONFIG.hugKeyCode.get());
        set(PetHeadAnimClient.getPetHeadKey(), ModConfig.CONFIG.petHeadKeyCode.get());
        set(TailBrushAnimClient.getTailBrushKey(), ModConfig.CONFIG.tailBrushKeyCode.get());
        set(MaidStatsClientEvents.getMaidStatsKey(), ModConfig.CONFIG.maidStatsKeyCode.get());
        KeyMapping.resetMapping();
    }

    /**
     * A null mapping is skipped so one missing key leaves the others still updated. KEYSYM reads
     * the code as a keyboard key, not a mouse button.
     */
    private static void set(KeyMapping mapping, int keyCode) {
        if (mapping != null) {
            mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        }
    }
}
