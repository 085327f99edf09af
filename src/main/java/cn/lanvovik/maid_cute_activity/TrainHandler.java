/*
 * Keeps server-side maid "trains": a head maid plus follower UUIDs, stored in a static map keyed
 * by head UUID, with a shared set of every maid this class has frozen. enableTrain registers a
 * formation and pulls in nearby maids. From then on, each maid tick is routed by role. The head
 * keeps absorbing and pruning. Each follower works out which maid is ahead of it by distance to
 * the head, then is frozen and teleported behind that maid. Freezing sets guiOpening and wipes
 * movement memories, and unfreezing reverses it. Any maid still in the frozen set after leaving a
 * train is unfrozen on its next tick.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 女仆小火车（列车）系统
 * - 启用时以指定女仆为火车头，吸附周围女仆
 * - 关闭后所有成员解散，guiOpening=false 恢复行动
 * - 吸附时：将周围女仆 freeze（冻结动作），排队在头身后
 * - 每个跟随者每 tick 重新定位到前一位身后，维持间隔 1 格
 * - guiOpening 标记：导致女仆停止全部动作，保持站立等待
 * - 距离超过 MAX_FOLLOW_DISTANCE (32格) 自动跳出
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class TrainHandler {

    /**
     * The head's bounding box is inflated by this amount on every side, so the absorb area is a
     * box, not a sphere, and corners reach farther than 6 blocks.
     */
    private static final double ABSORB_RANGE = 6.0;
    /**
     * Distance in blocks behind the front maid, measured along the front maid's facing direction.
     */
    private static final double SPACING = 1.0;
    /**
     * Compared with distanceTo (not squared) in pruneMembers.
     */
    private static final double MAX_FOLLOW_DISTANCE = 32.0;

    // 多火车支持：key=火车头 UUID，value=该列车信息
    private static final Map<UUID, TrainFormation> FORMATIONS = new HashMap<>();
    // 被冻结的所有女仆 UUID（含头部和跟随者）
    private static final Set<UUID> FROZEN = new HashSet<>();

    private TrainHandler() {}

    // ========== 列车数据 ==========

    private static final class TrainFormation {
        final UUID headId;
        /**
         * Insertion order only; getFrontMaid re-sorts a copy by distance to the head each call, so
         * this order does not decide queue position.
         */
        final List<UUID> followers = new ArrayList<>();

        TrainFormation(UUID headId) { this.headId = headId; }
    }

    // ========== 查询接口 ==========

    public static boolean isMember(UUID maidId) {
        // Linear scan over every formation's head and follower list.
        return findFormationByMember(maidId) != null;
    }

    /**
     * Returns the first formation naming the id as head or follower; enableTrain and absorbNearby
     * both skip existing members, so normally at most one matches.
     */
    private static TrainFormation findFormationByMember(UUID maidId) {
        for (TrainFormation form : FORMATIONS.values()) {
            if (form.headId.equals(maidId) || form.followers.contains(maidId)) {
                return form;
            }
        }
        return null;
    }

    // ========== 命令入口 ==========

    /** @return null=成功, 非null=错误消息 */
    public static String enableTrain(EntityMaid head) {
        if (!head.isAlive()) return "The maid is dead";
        // Rejecting any existing member keeps each maid in at most one train.
        if (isMember(head.getUUID())) return "The maid is already in a train";

        TrainFormation form = new TrainFormation(head.getUUID());
        // Only followers are frozen; the head keeps its normal AI and leads the line.
        FORMATIONS.put(head.getUUID(), form);
        absorbNearby(head, form);
        return null;
    }

    /** @return true 表示操作成功，false 表示无列车可关闭 */
    public static boolean disableTrain(EntityMaid target) {
        // Any member, head or follower, disbands the whole train.
        TrainFormation form = findFormationByMember(target.getUUID());
        if (form == null) return false;

        List<UUID> allMembers = new ArrayList<>();
        allMembers.add(form.headId);
        allMembers.addAll(form.followers);

        // Removed from the map first, so later ticks of these maids take the non-member path.
        FORMATIONS.remove(form.headId);

        // Members may sit in other dimensions, so lookup walks every server level; with a null
        // server nothing is unfrozen and only FROZEN is cleared.
        MinecraftServer server = target.level().getServer();
        for (UUID memberId : allMembers) {
            EntityMaid member = findMaidInAllLevels(server, memberId);
            if (member != null) {
                unfreezeMaid(member);
            }
            // Cleared even when the entity was not found, so no stale UUID stays in FROZEN.
            FROZEN.remove(memberId);
        }
        return true;
    }

    // ========== 每 tick 事件 ==========

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        Level level = maid.level();
        // All train state lives on the server; client ticks are ignored.
        if (level.isClientSide()) return;

        UUID maidId = maid.getUUID();
        TrainFormation form = findFormationByMember(maidId);

        // 非列车成员：清理冻结状态
        if (form == null) {
            // Set.remove is true only when the id was present, so a leftover frozen maid is
            // unfrozen once and later ticks do nothing.
            if (FROZEN.remove(maidId)) {
                unfreezeMaid(maid);
            }
            return;
        }

        // 列车成员已死亡 → 解散
        if (!maid.isAlive()) {
            if (form.headId.equals(maidId)) {
                // 火车头死亡：解散整列车，解冻所有跟随者
                for (UUID followerId : form.followers) {
                    // Followers are looked up only in the dead head's level.
                    EntityMaid follower = (EntityMaid) ((ServerLevel) level).getEntity(followerId);
                    if (follower != null) unfreezeMaid(follower);
                    FROZEN.remove(followerId);
                }
                FORMATIONS.remove(form.headId);
            } else {
                // 跟随者死亡：从列车移除
                form.followers.remove(maidId);
                FROZEN.remove(maidId);
            }
            return;
        }

        // 头部：吸附 + 距离检查
        if (form.headId.equals(maidId)) {
            // Re-absorbing every tick lets maids that walk into range join. Pruning then drops
            // missing, dead, or over-32-block followers.
            absorbNearby(maid, form);
            pruneMembers(maid, form);
            return;
        }

        // 跟随者：找到排在自己前面的女仆
        EntityMaid front = getFrontMaid(maidId, form, (ServerLevel) level);
        // Null when the head is missing or dead in this level, or this follower is not in the live
        // chain.
        if (front == null) {
            // 找不到队友（队友可能已死），从列车移除
            form.followers.remove(maidId);
            unfreezeMaid(maid);
            // The formation is dropped only when no followers remain and the head is not found in
            // this level.
            if (form.followers.isEmpty() &&
                    ((ServerLevel) level).getEntity(form.headId) == null) {
                FORMATIONS.remove(form.headId);
            }
            return;
        }

        // 平铺/拉耳朵动作期间不 freeze、不定位
        if (FlattenHandler.isFlattenActive(maid)) return;
        if (PullearHandler.isPullearActive(maid)) return;

        // Freezing every tick re-asserts guiOpening and clears any walk or attack targets the AI
        // set since the last tick.
        freezeMaid(maid);
        repositionBehind(maid, front);
    }

    // ========== 吸附 ==========

    private static void absorbNearby(EntityMaid head, TrainFormation form) {
        Level level = head.level();
        AABB box = head.getBoundingBox().inflate(ABSORB_RANGE);
        List<EntityMaid> nearby = level.getEntitiesOfClass(EntityMaid.class, box,
                e -> e.isAlive() && e != head);

        for (EntityMaid maid : nearby) {
            // Riding maids are never absorbed.
            if (maid.isPassenger()) continue;
            if (isMember(maid.getUUID())) continue;
            if (PullearHandler.isPullearActive(maid)) continue; // 拉耳朵期间不吸附
            // New followers are appended; their queue place comes from distance, not from this
            // order.
            form.followers.add(maid.getUUID());
            freezeMaid(maid);
        }
    }

    // ========== 距离检查 ==========

    private static void pruneMembers(EntityMaid head, TrainFormation form) {
        Level level = head.level();
        form.followers.removeIf(uuid -> {
            EntityMaid m = (EntityMaid) ((ServerLevel) level).getEntity(uuid);
            if (m == null || !m.isAlive()) {
                // Missing or dead followers are dropped and only their FROZEN entry is cleared; no
                // unfreeze is done for them.
                FROZEN.remove(uuid);
                return true;
            }
            if (m.distanceTo(head) > MAX_FOLLOW_DISTANCE) {
                // Distant followers are unfrozen so they resume normal AI.
                unfreezeMaid(m);
                return true;
            }
            return false;
        });
    }

    // ========== 冻结 / 解冻 ==========

    /** 设置 guiOpening 使女仆站立不动，记录 UUID 以便追踪 */
    private static void freezeMaid(EntityMaid maid) {
        maid.guiOpening = true;
        FROZEN.add(maid.getUUID());
        // Stops current paths so the maid halts immediately instead of finishing a queued walk.
        clearMovement(maid);
    }

    /** 清除 guiOpening，恢复女仆行动能力 */
    private static void unfreezeMaid(EntityMaid maid) {
        maid.guiOpening = false;
        FROZEN.remove(maid.getUUID());
        // Clearing again on release keeps the maid from resuming targets it held before freezing.
        clearMovement(maid);
    }

    /** 清除寻路目标和攻击目标，使女仆回到闲置状态 */
    private static void clearMovement(EntityMaid maid) {
        maid.getNavigation().stop();
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        maid.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        maid.getBrain().eraseMemory(MemoryModuleType.PATH);
        maid.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
    }

    /** 跨维度查找实体 */
    private static EntityMaid findMaidInAllLevels(MinecraftServer server, UUID uid) {
        if (server == null) return null;
        for (ServerLevel serverLevel : server.getAllLevels()) {
            // Only living maids count; a dead one is treated as not found.
            if (serverLevel.getEntity(uid) instanceof EntityMaid m && m.isAlive()) return m;
        }
        return null;
    }

    // ========== 列车队形计算 ==========

    /**
     * 找到排在 followerId 前面的女仆。
     * - 按距火车头距离排序，followerList[idx] 的前方 = followerList[idx-1]
     * - 若为列表首个，则前方为火车头
     */
    private static EntityMaid getFrontMaid(UUID followerId, TrainFormation form, ServerLevel level) {
        // The head is searched only in the follower's level, so a head in another dimension makes
        // every follower drop out.
        EntityMaid head = (EntityMaid) level.getEntity(form.headId);
        if (head == null || !head.isAlive()) return null;

        // Filtering and sorting a copy leaves the stored follower list unchanged.
        List<UUID> chain = new ArrayList<>(form.followers);
        chain.removeIf(uuid -> {
            EntityMaid m = (EntityMaid) level.getEntity(uuid);
            return m == null || !m.isAlive();
        });

        // Sorted by squared distance to the head. Followers at 1, 2.5 and 4 blocks form that
        // order, so the one at 2.5 follows the one at 1.
        chain.sort(Comparator.comparingDouble(uuid -> {
            EntityMaid m = (EntityMaid) level.getEntity(uuid);
            return m == null ? Double.MAX_VALUE : m.distanceToSqr(head);
        }));

        // Negative when this follower was filtered out as missing or dead.
        int idx = chain.indexOf(followerId);
        if (idx < 0) return null;
        if (idx == 0) return head;

        return (EntityMaid) level.getEntity(chain.get(idx - 1));
    }

    /** 将女仆移动到 front 后方 SPACING 格处，面朝前车 */
    private static void repositionBehind(EntityMaid maid, EntityMaid front) {
        float yaw = front.getYRot();
        double rad = Math.toRadians(yaw);
        // Minecraft yaw facing vector: yaw 0 gives (0, 1), facing +Z, so the target is front.z −
        // 1; yaw 90 gives (−1, 0), so the target is front.x + 1.
        double dirX = -Math.sin(rad);
        double dirZ = Math.cos(rad);

        double targetX = front.getX() - dirX * SPACING;
        double targetZ = front.getZ() - dirZ * SPACING;
        // Y is copied from the front maid with no ground check.
        double targetY = front.getY();

        // Teleports directly each tick rather than pathfinding.
        maid.setPos(targetX, targetY, targetZ);

        double deltaX = front.getX() - maid.getX();
        double deltaZ = front.getZ() - maid.getZ();
        // atan2 measures from +X; subtracting 90 converts to Minecraft yaw. A maid 1 block behind
        // along −Z has delta (0, 1), giving 90 − 90 = 0, facing +Z.
        float faceYaw = (float) (Math.toDegrees(Math.atan2(deltaZ, deltaX)) - 90.0);
        maid.setYRot(faceYaw);
        maid.setYHeadRot(faceYaw);
        maid.yBodyRot = faceYaw;
        // Pitch reset to level.
        maid.setXRot(0.0F);
    }
}
