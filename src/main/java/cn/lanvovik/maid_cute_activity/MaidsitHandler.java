/*
 * Right-clicking a maid with a blaze rod on the server toggles a sitting pose. The maid's UUID is
 * added to or removed from a static set, its animationId becomes 102 or 0, and the change is sent
 * to nearby clients. The interaction is then cancelled with SUCCESS. Nothing happens while the
 * flatten, pullear, hang or hang-type handler reports the maid active.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class MaidsitHandler {

    private static final int MAIDSIT_ANIM_ID = 102;

    /**
     * Set membership is what isInMaidsit reports and what the toggle reads. It is keyed by UUID
     * across all levels.
     */
    private static final Set<UUID> MAIDSIT_MAIDS = new HashSet<>();

    public static boolean isInMaidsit(UUID maidId) {
        return MAIDSIT_MAIDS.contains(maidId);
    }

    /**
     * Does nothing for a maid not in the set, so no packet is sent for a maid that was not
     * sitting.
     */
    public static void leaveMaidsit(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        if (MAIDSIT_MAIDS.remove(maidId)) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) {
            return;
        }
        // Returns before cancelling, so the client-side copy of the event is not cancelled by this
        // handler.
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (!event.getItemStack().is(Items.BLAZE_ROD)) {
            return;
        }

        // While any of these four activities is active, the blaze rod does nothing here and the
        // event is left uncancelled.
        if (FlattenHandler.isFlattenActive(maid)) {
            return;
        }

        if (PullearHandler.isPullearActive(maid)) {
            return;
        }

        if (HangMaidHandler.isHangActive(maid)) {
            return;
        }

        if (HangTypeHandler.isHangTypeActive(maid)) {
            return;
        }

        UUID maidId = maid.getUUID();
        // Cancelling stops the click from also reaching the maid's normal interaction handling.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (MAIDSIT_MAIDS.contains(maidId)) {
            MAIDSIT_MAIDS.remove(maidId);
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        } else {
            MAIDSIT_MAIDS.add(maidId);
            // The cast relies on the earlier client-side return, which leaves only server levels.
            ServerLevel serverLevel = (ServerLevel) maid.level();
            // Cleanup runs only if a sit starts on a game tick divisible by 200, e.g. at time 4000
            // but not at 4001.
            if (serverLevel.getGameTime() % 200 == 0) {
                MaidGlobalCleanup.removeKeyIfMissingAnywhere(serverLevel.getServer(), MAIDSIT_MAIDS);
            }
            maid.animationId = MAIDSIT_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), MAIDSIT_ANIM_ID));
        }
    }
}
