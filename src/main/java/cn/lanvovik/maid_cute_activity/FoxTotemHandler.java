/*
 * Decides on the server, each maid tick, whether a maid appears in fox form: either a fox totem is
 * in her bauble inventory or the night raid forces the form. Nearby clients are told through
 * FoxTotemStatePacket. The first tick in fox form sends true, later ticks resend true every 100
 * ticks, and leaving the form sends false once. Per-maid state is keyed by network entity id and
 * dropped when the maid dies or leaves her level.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class FoxTotemHandler {

    /**
     * 100 ticks, about 5 seconds between resends while in fox form.
     */
    private static final int RESYNC_INTERVAL_TICKS = 100;
    /**
     * Keyed by network entity id. Entries are dropped here when the maid dies or leaves its level.
     */
    private static final Map<Integer, FoxFormState> STATES = new ConcurrentHashMap<>();

    private FoxTotemHandler() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }
        if (!maid.isAlive()) {
            STATES.remove(maid.getId());
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        boolean equipped = maid.getMaidBauble()
                .containsItem(ModItems.FOX_TOTEM.get())
                || NightRaidHandler.isForcedFoxForm(maid);

        // Sync on change, and resend periodically while in fox form so late-joining clients catch up
        FoxFormState state = STATES.computeIfAbsent(maid.getId(), k -> new FoxFormState());
        // A maid that never entered fox form sends nothing, because the false branch needs
        // foxFormKnown.
        if (equipped) {
            if (!state.foxFormKnown) {
                sync(maid, true);
                state.foxFormKnown = true;
                state.lastSyncTick = gameTime;
            } else if (gameTime - state.lastSyncTick >= RESYNC_INTERVAL_TICKS) {
                sync(maid, true);
                state.lastSyncTick = gameTime;
            }
        } else if (state.foxFormKnown) {
            sync(maid, false);
            state.foxFormKnown = false;
            // Reset for tidiness only; the next entry into fox form syncs through the first branch
            // regardless.
            state.lastSyncTick = 0L;
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only the server removes entries, matching where onMaidTick creates them.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof EntityMaid) {
            STATES.remove(event.getEntity().getId());
        }
    }

    private static void sync(EntityMaid maid, boolean foxForm) {
        NetworkHandler.sendToNearby(maid, new FoxTotemStatePacket(maid.getId(), foxForm));
    }

    private static final class FoxFormState {
        boolean foxFormKnown = false;
        long lastSyncTick = 0L;
    }
}
