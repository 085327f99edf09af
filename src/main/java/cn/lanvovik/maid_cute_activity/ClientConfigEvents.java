package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Applies saved config keycodes to custom keybindings. */
@Mod.EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientConfigEvents {

    private ClientConfigEvents() {}

    @SubscribeEvent
    public static void onConfigLoaded(ModConfigEvent event) {
        // Only this mod's config is handled. The base event type is subscribed, so both first load
        // and later reloads re-apply the keys.
        if (!"maid_cute_activity".equals(event.getConfig().getModId())) return;
        set(ChokeAnimClient.getChokeKey(), ModConfig.CONFIG.chokeEventKeyCode.get());
        set(HugAnimClient.getHugKey(), ModConfig.CONFIG.hugKeyCode.get());
        set(PetHeadAnimClient.getPetHeadKey(), ModConfig.CONFIG.petHeadKeyCode.get());
        set(TailBrushAnimClient.getTailBrushKey(), ModConfig.CONFIG.tailBrushKeyCode.get());
        set(MaidStatsClientEvents.getMaidStatsKey(), ModConfig.CONFIG.maidStatsKeyCode.get());
        KeyMapping.m_90854_();
    }

    /**
     * A null mapping is skipped so one missing key leaves the others still updated. KEYSYM reads
     * the code as a keyboard key, not a mouse button.
     */
    private static void set(KeyMapping mapping, int keyCode) {
        if (mapping != null) {
            mapping.m_90848_(InputConstants.Type.KEYSYM.m_84895_(keyCode));
        }
    }
}
