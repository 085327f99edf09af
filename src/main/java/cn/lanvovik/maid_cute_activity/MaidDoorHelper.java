package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Opens doors / fence gates on the maid's path and closes them again once she has passed through.
 * <p>
 * openBlockingDoorOrGate():
 * - Check the door/fence gate on the next 2 nodes of the maid's path and open it if it is closed,
 * and the maid has door/fence gate permission enabled in her settings.
 * - Track the opened door with a timestamp.
 * <p>
 * closePassedDoors():
 * - For each opened door, close it once it has been open long enough and the maid is no longer very close.
 * - If a door has been tracked for too long, stop tracking it without closing it.
 */
public final class MaidDoorHelper {
    /**
     * A door must have been open at least this long before the maid closes it (in ticks).
     */
    private static final long MIN_OPEN_TICKS = 20L;
    /**
     * When the maid is within 3.5 blocks of the door, she does not close it.
     */
    private static final double CLOSE_DISTANCE_SQ = 3.5 * 3.5;
    /**
     * Doors tracked longer than this (10s) are dropped from tracking (in ticks).
     */
    private static final long MAX_TRACK_TICKS = 20L * 10;
    /**
     * Recently opened doors per maid. Key = maidId, value = { doorPos -> openTimestamp }.
     */
    private static final Map<UUID, Map<BlockPos, Long>> OPENED_DOORS = new ConcurrentHashMap<>();

    private MaidDoorHelper() {
    }

    /**
     * Whether the maid is in a state where opening doors is not allowed (flatten, pullear, choke, hang, sleeping, riding).
     */
    private static boolean cannotAct(EntityMaid maid) {
        return FlattenHandler.isFlattenActive(maid)
                || PullearHandler.isPullearActive(maid)
                || LonelinessHandler.isChokeActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)
                || maid.isSleeping() || maid.isPassenger();
    }

    /**
     * Open the door/fence gate on the next nodes of the maid's path.
     */
    public static void openBlockingDoorOrGate(EntityMaid maid) {
        if (cannotAct(maid)) {
            return;
        }
        boolean canOpenDoor = maid.getConfigManager().isOpenDoor();
        boolean canOpenFenceGate = maid.getConfigManager().isOpenFenceGate();
        if (!canOpenDoor && !canOpenFenceGate) {
            return;
        }
        if (!(maid.level() instanceof ServerLevel level)) {
            return;
        }
        Path path = maid.getNavigation().getPath();
        // A zero node count is rejected so that getNodeCount() - 1 below is never -1.
        if (path == null || path.isDone() || path.getNodeCount() == 0) {
            return;
        }
        // Check the next 2 nodes ahead on the path.
        int nextIndex = path.getNextNodeIndex();
        long now = level.getGameTime();
        for (int offset = 0; offset < 2; offset++) {
            // The index is clamped to the last node, so near the end both offsets may check the
            // same block. The isOpen check stops a second open.
            int idx = Math.min(nextIndex + offset, path.getNodeCount() - 1);
            Node node = path.getNode(idx);
            if (node == null) {
                continue;
            }
            BlockPos nodePos = new BlockPos(node.x, node.y, node.z);
            BlockState blockState = level.getBlockState(nodePos);
            if (blockState.getBlock() instanceof DoorBlock doorBlock) {
                if (canOpenDoor && !doorBlock.isOpen(blockState)) {
                    // DoorBlock.setOpen plays the sound and emits the game event itself. Gates
                    // have no such helper, so the branch below does these steps by hand.
                    doorBlock.setOpen(maid, level, blockState, nodePos, true);
                    // Opening a tracked position again resets its timestamp.
                    track(maid.getUUID(), nodePos, now);
                }
            } else if (blockState.getBlock() instanceof FenceGateBlock) {
                if (canOpenFenceGate && !blockState.getValue(FenceGateBlock.OPEN)) {
                    // Flag 10 is 2 (send to clients) plus 8 (re-render immediately). Neighbours
                    // are not notified.
                    level.setBlock(nodePos, blockState.setValue(FenceGateBlock.OPEN, true), 10);
                    level.playSound(null, nodePos.getX() + 0.5, nodePos.getY() + 0.5, nodePos.getZ() + 0.5, SoundEvents.FENCE_GATE_OPEN,
                            SoundSource.BLOCKS, 1.0F, level.random.nextFloat() * 0.1F + 0.9F);
                    level.gameEvent(maid, GameEvent.BLOCK_OPEN, nodePos);
                    track(maid.getUUID(), nodePos, now);
                }
            }
        }
    }

    /**
     * Close all previously opened doors that the maid has passed through.
     */
    public static void closePassedDoors(EntityMaid maid) {
        Map<BlockPos, Long> tracked = OPENED_DOORS.get(maid.getUUID());
        if (tracked == null || tracked.isEmpty()) {
            return;
        }
        if (!(maid.level() instanceof ServerLevel level)) {
            return;
        }
        // While both permissions are off, entries are neither closed nor expired. They stay until
        // clear() or cleanupStale().
        boolean canOpenDoor = maid.getConfigManager().isOpenDoor();
        boolean canOpenFenceGate = maid.getConfigManager().isOpenFenceGate();
        if (!canOpenDoor && !canOpenFenceGate) {
            return;
        }
        long now = level.getGameTime();
        Iterator<Map.Entry<BlockPos, Long>> it = tracked.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> e = it.next();
            BlockPos doorPos = e.getKey();
            long openTick = e.getValue();
            // Still within the tracking window; otherwise drop it.
            if (now - openTick <= MAX_TRACK_TICKS) {
                // Too close -> do not close, wait until she leaves.
                if (maid.distanceToSqr(doorPos.getX() + 0.5, maid.getY(), doorPos.getZ() + 0.5) < CLOSE_DISTANCE_SQ) {
                    continue;
                }
                // Already open for long enough (>= 1s) -> close it; otherwise wait for the next call.
                if (now - openTick >= MIN_OPEN_TICKS) {
                    BlockState blockState = level.getBlockState(doorPos);
                    if (blockState.getBlock() instanceof DoorBlock doorBlock) {
                        if (canOpenDoor && doorBlock.isOpen(blockState)) {
                            doorBlock.setOpen(maid, level, blockState, doorPos, false);
                        }
                    } else if (blockState.getBlock() instanceof FenceGateBlock) {
                        if (canOpenFenceGate && blockState.getValue(FenceGateBlock.OPEN)) {
                            level.setBlock(doorPos, blockState.setValue(FenceGateBlock.OPEN, false), 10);
                            level.playSound(null, doorPos.getX() + 0.5, doorPos.getY() + 0.5, doorPos.getZ() + 0.5, SoundEvents.FENCE_GATE_CLOSE,
                                    SoundSource.BLOCKS, 1.0F, level.random.nextFloat() * 0.1F + 0.9F);
                            level.gameEvent(maid, GameEvent.BLOCK_CLOSE, doorPos);
                        }
                    }
                    // The entry is removed even if the block is no longer a door or gate or was
                    // already closed, so each entry closes at most once.
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
    }


    /**
     * Record the position of a recently opened door.
     */
    private static void track(UUID maidId, BlockPos doorPos, long now) {
        // immutable() keeps a mutable position from changing the key after it is stored.
        OPENED_DOORS.computeIfAbsent(maidId, k -> new ConcurrentHashMap<>()).put(doorPos.immutable(), now);
    }

    /**
     * Forget the tracked doors of a specific maid.
     */
    public static void clear(UUID maidId) {
        // Call this when the maid goes away. Otherwise her entry remains until cleanupStale().
        OPENED_DOORS.remove(maidId);
    }

    public static void cleanupStale(ServerLevel level) {
        // The key set is a live view of OPENED_DOORS, so a key removed through it drops that
        // maid's tracked doors.
        MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), OPENED_DOORS.keySet());
    }

}
