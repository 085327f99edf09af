/*
 * Runs the night raid. On the first server tick a player spends in bed at night, owned maids
 * nearby are woken, teleported onto the player and given one of two animations. Each later tick
 * keeps them pinned until the player gets up, dies, logs out or skips to morning, or until no raid
 * maid remains. Three concurrent collections tie this together: RAIDS per player, MAID_TO_PLAYER
 * per maid, and SLEEPING for players already seen in bed. endRaid undoes everything and can hand
 * maids to GiftHandler.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 夜袭：主人夜里躺上床时，附近自己的女仆（狐狸形态）趴到主人身上。
 * 夜袭期间夜晚不会被跳过，直到主人起床或点「直接睡到天亮」；结束后女仆送礼物（GiftHandler）。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class NightRaidHandler {

    /**
     * Animation ids written to EntityMaid.animationId and sent in MaidAnimationPackage;
     * tryStartRaid picks one of the two at random for each maid and keeps that choice in
     * RaidState.
     */
    public static final int NIGHTRAID1_ANIM_ID = 211;
    public static final int NIGHTRAID2_ANIM_ID = 215;

    /**
     * Owned maids within 16 blocks of the player when they lie down join the raid.
     */
    private static final double RAID_RANGE = 16.0;

    private static final Random RANDOM = new Random();

    /** 玩家 UUID -> 夜袭状态 */
    private static final Map<UUID, RaidState> RAIDS = new ConcurrentHashMap<>();
    /** 女仆 UUID -> 所属夜袭的玩家 UUID */
    private static final Map<UUID, UUID> MAID_TO_PLAYER = new ConcurrentHashMap<>();
    /** Players seen in bed last tick, so a raid starts only on the tick they lie down. */
    private static final Set<UUID> SLEEPING = ConcurrentHashMap.newKeySet();

    private NightRaidHandler() {
    }

    public static boolean isNightRaidActive(EntityMaid maid) {
        return maid != null && MAID_TO_PLAYER.containsKey(maid.getUUID());
    }

    /** 夜袭中的女仆强制狐狸形态 */
    public static boolean isForcedFoxForm(EntityMaid maid) {
        return isNightRaidActive(maid);
    }

    /** 夜袭叫醒女仆不算"被吵醒" */
    public static boolean isInterruptSleepBlocked(EntityMaid maid) {
        return isNightRaidActive(maid);
    }

    /** 夜袭期间睡眠不算"睡够了"，夜晚不会被跳过 */
    public static boolean isBlockingSleepEnough(Player player) {
        // True from the moment tryStartRaid stores the state until endRaid removes it; a null
        // player gives false.
        return player != null && RAIDS.containsKey(player.getUUID());
    }

    /**
     * 「直接睡到天亮」：结束夜袭，把时间推到下一个早晨并让玩家起床。
     */
    public static void sleepToDay(ServerPlayer player) {
        // Only a player still in bed in a raid may skip the night this way.
        if (!RAIDS.containsKey(player.getUUID()) || !player.isSleeping()) return;
        // endRaid runs first with gifts allowed, so the maids are released and their gifts
        // scheduled before the time jump and before the player is woken.
        endRaid(player, true);
        ServerLevel level = (ServerLevel) player.level();
        // Rounds up to the next multiple of 24000 ticks. At day time 30000, next is 54000, and
        // 54000 minus 6000 gives 48000, the start of the following day. At exactly 24000 it goes
        // to 48000, a full day on.
        long next = level.getDayTime() + 24000L;
        level.setDayTime(next - next % 24000L);
        player.stopSleepInBed(false, true);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID playerId = player.getUUID();

        // Out of bed or dead: the bed record is dropped and any raid ends. Gifts are passed on
        // only while the player is alive, so a death ends the raid with no gifts.
        if (!player.isSleeping() || !player.isAlive()) {
            SLEEPING.remove(playerId);
            // 起床（或死亡）即结束夜袭
            if (RAIDS.containsKey(playerId)) endRaid(player, player.isAlive());
            return;
        }

        // The raid is tried once, on the first tick in bed at night.
        if (SLEEPING.add(playerId)) {
            // SLEEPING.add returned true, so this is the first tick in bed. A player who lies down
            // by day gets no raid for that whole stay in bed, because later ticks skip this
            // branch.
            if (player.level().isNight()) tryStartRaid(player);
            return;
        }

        RaidState state = RAIDS.get(playerId);
        // In bed with no raid, either because none started or because it ended when all maids were
        // gone: nothing to do.
        if (state == null) return;
        tickRaid(player, state);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // SLEEPING is cleared so that a player who joins again is seen as lying down afresh.
        SLEEPING.remove(player.getUUID());
        // 主人离线：不送礼物
        if (RAIDS.containsKey(player.getUUID())) endRaid(player, false);
    }

    private static void tryStartRaid(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Candidates must be alive, tamed, owned by this player, not riding anything, and not in
        // the flatten or loneliness interactions. The box is the player's box grown 16 blocks each
        // way, so the area is a cube, not a sphere.
        List<EntityMaid> maids = level.getEntitiesOfClass(EntityMaid.class,
                player.getBoundingBox().inflate(RAID_RANGE),
                m -> m.isAlive() && m.isTame() && m.isOwnedBy(player)
                        && !m.isPassenger()
                        && !FlattenHandler.isFlattenActive(m)
                        && !LonelinessHandler.isAnyInteractionActive(m));
        // With no candidate maid no RaidState is made, so isBlockingSleepEnough stays false and
        // the night can pass as usual.
        if (maids.isEmpty()) return;

        RaidState state = new RaidState();
        RAIDS.put(player.getUUID(), state);
        PacketDistributor.sendToPlayer(player, new NightRaidStatePacket(true));

        for (EntityMaid maid : maids) {
            int animId = RANDOM.nextBoolean() ? NIGHTRAID1_ANIM_ID : NIGHTRAID2_ANIM_ID;
            state.maidAnims.put(maid.getUUID(), animId);
            // She is registered before being woken or moved, so every check that reads
            // MAID_TO_PLAYER already sees her as raiding when stopSleeping runs.
            MAID_TO_PLAYER.put(maid.getUUID(), player.getUUID());
            // 睡着的女仆也会醒来（isInterruptSleepBlocked 保证不算被吵醒）
            if (maid.isSleeping()) maid.stopSleeping();
            if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);
            pinOnPlayer(maid, player);
            setMaidAnimation(maid, animId);
            PacketDistributor.sendToPlayer(player, new NightRaidMaidSleepPacket(maid.getId(), true));
        }
    }

    private static void tickRaid(ServerPlayer player, RaidState state) {
        ServerLevel level = (ServerLevel) player.level();
        // Iterates over a copy because maids that are gone are dropped during the loop.
        for (Map.Entry<UUID, Integer> e : new HashMap<>(state.maidAnims).entrySet()) {
            EntityMaid maid = level.getEntity(e.getKey()) instanceof EntityMaid m ? m : null;
            // A maid is released when she is missing, dead or now riding something. Only a maid
            // that is still found gets her animation cleared and the client told.
            if (maid == null || !maid.isAlive() || maid.isPassenger()) {
                state.maidAnims.remove(e.getKey());
                MAID_TO_PLAYER.remove(e.getKey());
                if (maid != null) {
                    clearMaidAnimation(maid, e.getValue());
                    PacketDistributor.sendToPlayer(player, new NightRaidMaidSleepPacket(maid.getId(), false));
                }
                continue;
            }
            // 一直趴在主人身上
            if (maid.isSleeping()) maid.stopSleeping();
            pinOnPlayer(maid, player);
            // Reapplies the stored raid animation whenever any other code has replaced it during
            // the raid.
            if (maid.animationId != e.getValue()) setMaidAnimation(maid, e.getValue());
        }
        // 女仆都没了：夜袭结束，夜晚照常跳过
        if (state.maidAnims.isEmpty()) endRaid(player, false);
    }

    /**
     * 结束夜袭；giftAllowed 时主人在附近的女仆安排送礼物。
     */
    private static void endRaid(ServerPlayer player, boolean giftAllowed) {
        // Removing the entry from RAIDS first makes any second call a no-op. The bed tick, logout,
        // sleepToDay and the empty-raid check can all reach this without sending packets twice.
        RaidState state = RAIDS.remove(player.getUUID());
        if (state == null) return;
        ServerLevel level = (ServerLevel) player.level();
        for (Map.Entry<UUID, Integer> e : state.maidAnims.entrySet()) {
            MAID_TO_PLAYER.remove(e.getKey());
            // MAID_TO_PLAYER is cleared even for maids not found in this level, so no maid stays
            // marked as raiding after the raid.
            if (!(level.getEntity(e.getKey()) instanceof EntityMaid maid)) continue;
            clearMaidAnimation(maid, e.getValue());
            PacketDistributor.sendToPlayer(player, new NightRaidMaidSleepPacket(maid.getId(), false));
            // GiftHandler checks the owner range and its own cooldown.
            if (giftAllowed && maid.isAlive()) GiftHandler.scheduleAfterNightRaid(maid, player);
        }
        // false 同时结束客户端自由视角
        PacketDistributor.sendToPlayer(player, new NightRaidStatePacket(false));
    }

    private static void pinOnPlayer(EntityMaid maid, ServerPlayer player) {
        // Path and velocity are cleared before the teleport so she neither walks nor drifts away
        // from the player's position.
        maid.getNavigation().stop();
        maid.setDeltaMovement(0, 0, 0);
        maid.teleportTo(player.getX(), player.getY(), player.getZ());
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /** 只清除本事件自己的动画 */
    private static void clearMaidAnimation(EntityMaid maid, int animId) {
        if (maid.animationId != animId) return;
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /** Per-player raid: each raiding maid's UUID and the clip she plays (211 or 215). */
    private static class RaidState {
        final Map<UUID, Integer> maidAnims = new ConcurrentHashMap<>();
    }
}
