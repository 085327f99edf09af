/*
 * Client game-bus listeners tie the free camera to game events. Each tick drives
 * NightRaidClient.tick, and attack, use and pick-block inputs are cancelled while free cam is on.
 * During a raid the in-bed chat screen gains a free-cam button and a sleep-to-day button, and it
 * is kept from opening while free cam is active. Logging out resets free cam and raid state.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class NightRaidClientEvents {

    private NightRaidClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        NightRaidClient.tick();
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!NightRaidClientState.isFreeCamActive()) {
            return;
        }
        if (event.isAttack() || event.isUseItem() || event.isPickBlock()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InBedChatScreen screen)) return;
        if (!NightRaidClientState.isPlayerInRaid()) return;
        // Two 98-pixel buttons with a 4-pixel gap span 200 pixels centred on the screen; a width
        // of 320 puts them at x 60 and 162, 64 pixels above the bottom.
        int y = screen.height - 64;
        int x = screen.width / 2 - 100;
        event.addListener(Button.builder(Component.translatable("gui.maid_cute_activity.night_raid.free_cam"), b -> NightRaidClient.startFreeCam())
                .bounds(x, y, 98, 20).build());
        event.addListener(Button.builder(Component.translatable("gui.maid_cute_activity.night_raid.sleep_to_day"), b -> PacketDistributor.sendToServer(new NightRaidSleepToDayPacket()))
                .bounds(x + 102, y, 98, 20).build());
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Stops the game from reopening the bed screen over the free camera.
        if (NightRaidClientState.isFreeCamActive() && event.getNewScreen() instanceof InBedChatScreen) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stopping first restores the normal camera before the raid flag and maid set are cleared.
        NightRaidClient.stopFreeCam();
        NightRaidClientState.setPlayerInRaid(false);
    }
}
