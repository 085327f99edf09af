/*
 * Toggles a random looping dance animation on a maid when a player right-clicks her with the
 * configured item, on the server only. The interaction handler checks the config, the held item
 * and several other activities, consumes the click, then starts or stops the dance. While a dance
 * is active, the tick handler puts the chosen animation id back whenever something else changed it
 * and broadcasts it to nearby clients. State lives in a static UUID-keyed map that is pruned when
 * a maid dies, when the feature is switched off, or by the shared cleanup every 200 ticks.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class MoreDanceHandler {

    /**
     * Dance ids span 126 to 133, because nextInt(DANCE_COUNT) yields 0 to 7.
     */
    public static final int MORE_DANCE_BASE_ANIM_ID = 126;
    public static final int DANCE_COUNT = 8;

    /**
     * An entry is created on the first accepted click and survives a stop with active set to
     * false. It is removed only on death, when the feature is disabled, or by MaidGlobalCleanup.
     */
    private static final Map<UUID, MoreDanceState> STATES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private MoreDanceHandler() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) {
            return;
        }
        // Only the server keeps dance state and sends animation packets, so client-side
        // interactions are ignored.
        if (maid.level().isClientSide()) {
            return;
        }
        if (!maid.isAlive()) {
            return;
        }
        if (!ModConfig.CONFIG.moreDanceEnabled.get()) {
            return;
        }
        if (!isConfiguredItem(event.getItemStack())) {
            return;
        }

        // While any of these activities is running, the event is returned without being cancelled,
        // so normal interaction handling goes ahead.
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
        if (TailPullInteractionHandler.isInteractionActive(maid)) {
            return;
        }

        // Cancelling with SUCCESS consumes the click, so the item's own use on the maid does not
        // also happen.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        UUID maidId = maid.getUUID();
        MoreDanceState state = STATES.computeIfAbsent(maidId, k -> new MoreDanceState());

        // A second click while dancing stops the dance. Starting one first cancels companion,
        // beg-food, sleep and mercy activities so they do not fight over the maid.
        if (state.active) {
            stopMoreDance(maid, state);
        } else {
            CompanionHandler.cancelCompanion(maid);
            BegFoodHandler.cancelBegFood(maid);
            SleepWithYouHandler.cancelSleepWithYou(maid);
            MercyHandler.cancelMercy(maid);
            startMoreDance(maid, state);
        }
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }

        UUID maidId = maid.getUUID();
        MoreDanceState state = STATES.get(maidId);
        if (state == null) {
            return;
        }

        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        // This runs on every maid's tick that lands on a multiple of 200, so with several maids
        // the cleanup repeats once per maid on that tick.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        if (!ModConfig.CONFIG.moreDanceEnabled.get()) {
            if (state.active) {
                stopMoreDance(maid, state);
            }
            STATES.remove(maidId);
            return;
        }

        if (!state.active) {
            return;
        }

        // Other code may overwrite animationId while dancing. A packet goes out only on a
        // mismatch, not on every tick.
        if (maid.animationId != state.animId) {
            maid.animationId = state.animId;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), state.animId));
        }
    }

    private static void startMoreDance(EntityMaid maid, MoreDanceState state) {
        state.active = true;
        // For example, nextInt returning 3 gives animation id 129, which stays fixed until the
        // next start.
        state.animId = MORE_DANCE_BASE_ANIM_ID + RANDOM.nextInt(DANCE_COUNT);
        maid.animationId = state.animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), state.animId));
    }

    private static void stopMoreDance(EntityMaid maid, MoreDanceState state) {
        state.active = false;
        // Stopping resets the maid to animation id 0 and tells nearby clients the same.
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * A malformed id or an id missing from the item registry makes every item fail the check, so a
     * bad config value silently disables the trigger.
     */
    private static boolean isConfiguredItem(ItemStack stack) {
        String itemId = ModConfig.CONFIG.moreDanceItem.get();
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item != null && stack.is(item);
    }

    /**
     * Does nothing when the maid has no entry or is not dancing; the map entry is kept.
     */
    public static void cancelDance(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        MoreDanceState state = STATES.get(maidId);
        if (state != null && state.active) {
            stopMoreDance(maid, state);
        }
    }

    public static boolean isDanceActive(EntityMaid maid) {
        MoreDanceState state = STATES.get(maid.getUUID());
        return state != null && state.active;
    }

    private static class MoreDanceState {
        boolean active;
        int animId;
    }
}
