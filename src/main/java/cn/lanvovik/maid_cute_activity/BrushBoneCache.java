/*
 * Keeps, for each maid entity ID, the bones whose names map to a brushable part, along with their
 * transforms and local-space cube boxes, and answers ray queries against them. capture replaces an
 * entity's entry in the shared static CACHE by walking the model tree in traverse, which builds
 * one BoneEntry per classified, visible bone using classifyBone and ownLocalCubeBoxes. raycastPart
 * and raycastArmPart then read that entry through raycast. raycast moves the ray into each bone's
 * space with the stored inverse matrix and tests every box with intersectLocal, which runs
 * clipAxis once per axis. A query returns -1 until capture has stored bones for that ID, and clear
 * or clearAll drop entries.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built.GeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built.GeoMesh;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.util.RenderUtils;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 缓存女仆各梳理部位（头发 / 双耳 / 尾巴 / 双臂）骨骼的变换矩阵与骨骼局部空间下的立方体 AABB。
 *
 * <p>在客户端遍历 GeoModel（见 {@link #capture}），用 GeckoLib 的
 * {@link RenderUtils#prepMatrixForBone} 计算每根骨骼的变换，并把该骨骼每个立方体在局部空间下的
 * 边界缓存到这里。射线判定时把射线变换到骨骼局部空间后再与这些 AABB 求交。
 *
 * <p>纯客户端类。
 */
public final class BrushBoneCache {

    /** 耳朵命中判定时对立方体的外扩量，使耳朵更容易被点中。 */
    private static final double EAR_INFLATE = 0.04;

    /** 射线参数 t 的上限，超出该范围的交点不计入命中。 */
    private static final double RAY_LENGTH = 8.0;

    /** 手臂部位常量。 */
    public static final int PART_LEFT_ARM = 4;
    /**
     * Only the arm parts have named constants; tail, hair and ears are the literals 0 to 3 inside
     * classifyBone and raycast. All six values must stay distinct, because raycast separates arm
     * bones from the rest by comparing against these two.
     */
    public static final int PART_RIGHT_ARM = 5;

    /** 每个女仆 → 已分类骨骼的记录列表。 */
    private static final Map<Integer, List<BoneEntry>> CACHE = new HashMap<>();

    private BrushBoneCache() {}

    /**
     * 遍历模型并更新某女仆的骨骼缓存。
     *
     * @param entityId 女仆实体 ID
     * @param rootPose 根坐标系 PoseStack，其当前矩阵会被复制作为遍历起点
     * @param geoModel GeckoLib 动画模型实例；为 {@code null} 时清除缓存
     */
    public static void capture(int entityId, PoseStack rootPose, AnimatedGeoModel geoModel) {
        // A null model drops the old entry, so later raycasts return -1 instead of hitting bones
        // from a model that is no longer in use.
        if (geoModel == null) {
            CACHE.remove(entityId);
            return;
        }
        List<BoneEntry> bones = new ArrayList<>();
        // Traversal pushes and pops on its own stack, so the caller's rootPose is left untouched.
        // The root matrix becomes the frame of every cached matrix, so rays passed to raycast must
        // be given in that same frame.
        PoseStack work = new PoseStack();
        work.last().pose().set(rootPose.last().pose());

        // traverse pops whatever it pushes, so each top-level bone starts again from the root
        // matrix.
        for (AnimatedGeoBone root : geoModel.topLevelBones()) {
            traverse(root, work, bones);
        }

        if (bones.isEmpty()) {
            CACHE.remove(entityId);
        } else {
            CACHE.put(entityId, bones);
        }
    }

    /** 清除某女仆的缓存。 */
    public static void clear(int entityId) {
        CACHE.remove(entityId);
    }

    /** 清除全部缓存。 */
    public static void clearAll() {
        CACHE.clear();
    }

    /**
     * DFS 遍历一根 {@link AnimatedGeoBone}，用 {@link RenderUtils#prepMatrixForBone} 把骨骼变换叠加到
     * {@code poseStack} 上。可分类的骨骼把当前矩阵拷贝记入 {@link BoneEntry}，然后递归访问子骨骼。
     *
     * <p>过滤规则：{@code scaleX/Y/Z} 中至少两轴非零，否则整棵子树跳过。
     */
    private static void traverse(AnimatedGeoBone bone, PoseStack poseStack, List<BoneEntry> out) {
        // ── 缩放为零的轴过多时跳过该骨骼及其子树 ──
        int nonZeroAxes =
                (bone.getScaleX() == 0.0F ? 0 : 1) +
                (bone.getScaleY() == 0.0F ? 0 : 1) +
                (bone.getScaleZ() == 0.0F ? 0 : 1);
        // This returns before pushPose, so the stack stays balanced. Example: scale (0, 0, 1) has
        // one non-zero axis, so the bone and its whole subtree are dropped, while (0, 1, 1)
        // passes.
        if (nonZeroAxes < 2) {
            return;
        }

        poseStack.pushPose();
        RenderUtils.prepMatrixForBone(poseStack, bone);
        // The matrix is copied because the stack's matrix object is overwritten by later pushes
        // and pops.
        Matrix4f worldMat = new Matrix4f(poseStack.last().pose());

        int part = classifyBone(bone.getName());
        // A hidden bone is not recorded, but its children are still visited unless
        // childBonesAreHiddenToo is set.
        if (part >= 0 && !bone.isHidden() && !bone.cubesAreHidden()) {
            List<AABB> cubes = ownLocalCubeBoxes(bone.geoBone());
            if (!cubes.isEmpty()) {
                // The inverse is computed once here, so each raycast only has to multiply by it.
                out.add(new BoneEntry(part, worldMat, new Matrix4f(worldMat).invert(), cubes));
            }
        }

        if (!bone.childBonesAreHiddenToo()) {
            for (AnimatedGeoBone child : bone.children()) {
                traverse(child, poseStack, out);
            }
        }

        // Popping restores the parent matrix before the next sibling is visited.
        poseStack.popPose();
    }

    /**
     * 读取 {@code geoBone} 自身 {@link GeoMesh} 中所有立方体在骨骼局部坐标系下的 AABB。
     * 不递归子骨骼——子骨骼有自己的 {@link BoneEntry}。
     *
     * <p>对每个立方体的 8 个角 {@code origin + ax·dx + ay·dy + az·dz}（{@code ax/ay/az ∈ {0,1}}）取
     * 逐维 min/max。
     */
    private static List<AABB> ownLocalCubeBoxes(GeoBone geoBone) {
        List<AABB> out = new ArrayList<>();
        // A missing or empty mesh yields an empty list, and traverse then records no entry for
        // that bone.
        if (geoBone == null) return out;
        GeoMesh mesh = geoBone.cubes();
        if (mesh == null) return out;
        int n = mesh.getCubeCount();
        if (n <= 0) return out;
        for (int i = 0; i < n; i++) {
            Vector3f origin = mesh.position(i);
            Vector3f dx = mesh.dx(i);
            Vector3f dy = mesh.dy(i);
            Vector3f dz = mesh.dz(i);
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
            // Example: origin (0, 0, 0) with edges dx (2, 0, 0), dy (0, 1, 0) and dz (0, 0, 3)
            // gives the box (0, 0, 0) to (2, 1, 3). If the edges are rotated, the box grows to
            // enclose all eight corners.
            for (int ax = 0; ax <= 1; ax++) {
                for (int ay = 0; ay <= 1; ay++) {
                    for (int az = 0; az <= 1; az++) {
                        double x = origin.x + ax * dx.x + ay * dy.x + az * dz.x;
                        double y = origin.y + ax * dx.y + ay * dy.y + az * dz.y;
                        double z = origin.z + ax * dx.z + ay * dy.z + az * dz.z;
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        maxZ = Math.max(maxZ, z);
                    }
                }
            }
            // A NaN corner makes minX NaN, and every comparison with NaN is false, so such a cube
            // is skipped. Only the X extent is checked.
            if (!(minX <= maxX)) continue;
            out.add(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return out;
    }

    /**
     * 把骨骼名映射到一级部位常量（0 = tail, 1 = hair, 2 = ear_left, 3 = ear_right,
     * 4 = left_arm, 5 = right_arm）。未识别的返回 -1。
     *
     * <p>大小写不敏感；会先剥去所有非字母数字字符（空格/下划线/连字符等），因此
     * {@code "Left Ear"} / {@code "left_ear"} / {@code "LEFTEAR"} 都能正确落入
     * {@code "leftear"} 再归 ear_left。
     *
     * <p>注意分支顺序：{@code "arm"} 先检，这样 {@code "left_forearm"} 之类的手臂骨骼不会因含有
     * 子串"ear"而误分到 ear_* 上。
     */
    public static int classifyBone(String rawName) {
        if (rawName == null) return -1;
        // Example: "Left_Ear-2" becomes "leftear2".
        String n = rawName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (n.isEmpty()) return -1;
        // Any name that contains "arm" is decided here; for example "armhair" gives -1 rather than
        // hair. When a name contains both "left" and "right", left wins.
        if (n.contains("arm")) {
            if (n.contains("left")) return PART_LEFT_ARM;
            if (n.contains("right")) return PART_RIGHT_ARM;
            return -1;
        }
        if (n.contains("ear")) {
            if (n.contains("left")) return 2;
            if (n.contains("right")) return 3;
            return -1;  // 含 ear 但无方向，不分类
        }
        // Tail is tested before hair, so a name like "tailhair" counts as tail (0).
        if (n.contains("tail")) return 0;
        if (n.contains("hair") || n.contains("bang")) return 1;
        return -1;
    }

    /**
     * 射线投射：沿射线测试所有非手臂部位（双耳按 {@link #EAR_INFLATE} 外扩），返回 t 最小（最近）
     * 的一级部位。命中判定在骨骼局部空间里进行——对每根骨骼用逆矩阵变换射线，然后在局部
     * 立方体上用 slab 法求交，只取 [0, RAY_LENGTH] 间的交点。
     *
     * @param entityId 目标女仆 ID
     * @param rayStart 射线起点，<b>相对相机位置</b>（渲染空间）
     * @param rayDir   方向向量
     * @return 命中的一级部位常量，未命中或无缓存返回 -1
     */
    public static int raycastPart(int entityId, Vec3 rayStart, Vec3 rayDir) {
        List<BoneEntry> bones = CACHE.get(entityId);
        if (bones == null || bones.isEmpty()) return -1;
        // false excludes the two arm parts, so this query can only return -1 or parts 0 to 3.
        return raycast(entityId, rayStart, rayDir, false);
    }

    /**
     * 仅测试左右两根手臂骨骼；与 {@link #raycastPart} 相同的射线投射逻辑。
     */
    public static int raycastArmPart(int entityId, Vec3 rayStart, Vec3 rayDir) {
        // true limits the query to the two arm parts, so the result is -1, 4 or 5.
        return raycast(entityId, rayStart, rayDir, true);
    }

    private static int raycast(int entityId, Vec3 rayStart, Vec3 rayDir, boolean armsOnly) {
        List<BoneEntry> bones = CACHE.get(entityId);
        if (bones == null || bones.isEmpty()) return -1;
        // The values are narrowed to float because the JOML matrices work in single precision.
        float sx = (float) rayStart.x;
        float sy = (float) rayStart.y;
        float sz = (float) rayStart.z;
        // 原始方向保持不变，每根骨骼各自复制一份再用逆矩阵转到局部空间
        Vector3f worldDir = new Vector3f((float) rayDir.x, (float) rayDir.y, (float) rayDir.z);

        // Because the comparison below is strict, on equal t the bone reached first in depth-first
        // capture order keeps the hit.
        double bestT = Double.MAX_VALUE;
        int bestPart = -1;
        for (BoneEntry b : bones) {
            boolean isArm = b.part == PART_LEFT_ARM || b.part == PART_RIGHT_ARM;
            // Arm bones are skipped unless armsOnly is set, and the other parts are skipped when
            // it is set.
            if (isArm != armsOnly) continue;
            // 原点与方向各自用 inverse 变换到局部空间；注意方向不做平移
            Vector3f localOrigin = b.inverse.transformPosition(sx, sy, sz, new Vector3f());
            // An affine map takes start + t·dir to localStart + t·localDir, so t has the same
            // meaning in every bone's space. Hits from different bones can therefore be compared
            // directly.
            Vector3f localDir = b.inverse.transformDirection(new Vector3f(worldDir));
            boolean rayInflate = b.part == 2 || b.part == 3;
            for (AABB box : b.cubeBoxes) {
                // Each face of an ear box moves outward by 0.04 in bone-local units before the
                // test.
                AABB eval = rayInflate ? box.inflate(EAR_INFLATE) : box;
                double t = intersectLocal(eval, localOrigin, localDir);
                // The t >= 0 test filters out intersectLocal's -1 miss value.
                if (t >= 0 && t < bestT) {
                    bestT = t;
                    bestPart = b.part;
                }
            }
        }
        return bestPart;
    }

    /**
     * Slab 法射线-AABB 求交，在骨骼局部空间中计算。
     *
     * @return 最小非负 t（交点的局部参数），未相交时返回 -1
     */
    private static double intersectLocal(AABB box, Vector3f origin, Vector3f dir) {
        // Starting at 0 ignores hits behind the start, and a start inside the box gives t = 0. The
        // limit is measured in multiples of the direction vector's length.
        double tmin = 0;
        double tmax = RAY_LENGTH;

        double[] axisResult;

        axisResult = clipAxis(box.minX, box.maxX, origin.x, dir.x, tmin, tmax);
        if (axisResult == null) return -1;
        tmin = axisResult[0];
        tmax = axisResult[1];

        axisResult = clipAxis(box.minY, box.maxY, origin.y, dir.y, tmin, tmax);
        if (axisResult == null) return -1;
        tmin = axisResult[0];
        tmax = axisResult[1];

        axisResult = clipAxis(box.minZ, box.maxZ, origin.z, dir.z, tmin, tmax);
        if (axisResult == null) return -1;

        // The entry t is returned. Example: start (0, 0, 0), direction (1, 0, 0) and a box with x
        // from 2 to 3 and y, z from -1 to 1 gives t = 2.
        return axisResult[0];
    }

    /**
     * 若射线在该轴向与盒子有重叠则返回新 {@code [tmin, tmax]}，否则返回 {@code null}。
     */
    private static double[] clipAxis(double lo, double hi, double origin, double dir,
                                     double tmin, double tmax) {
        // A ray parallel to this slab keeps its interval only if its start lies between the two
        // faces.
        if (Math.abs(dir) < 1e-9) {
            if (origin < lo || origin > hi) return null;
            return new double[]{tmin, tmax};
        }
        double inv = 1.0 / dir;
        double t1 = (lo - origin) * inv;
        double t2 = (hi - origin) * inv;
        // A negative direction gives the far face first, so the two values are swapped to keep t1
        // ≤ t2.
        if (t1 > t2) {
            double tmp = t1;
            t1 = t2;
            t2 = tmp;
        }
        tmin = Math.max(tmin, t1);
        tmax = Math.min(tmax, t2);
        // An empty running interval means the slabs do not overlap along the ray, so it is a miss.
        if (tmin > tmax) return null;
        return new double[]{tmin, tmax};
    }

    /**
     * 每根已分类骨骼的记录。
     *
     * @param part      一级部位常量（见 {@link #classifyBone}）
     * @param cubeBoxes <b>骨骼局部空间</b>下的一组 AABB（从 {@code GeoMesh.position/dx/dy/dz}
     *                  对每个立方体的 8 个角求极值取得）。同一骨骼可含多个立方体，命中时取 t 最小的。
     * @param matrix    骨骼局部 → 遍历起点坐标系的变换矩阵
     * @param inverse   {@code matrix} 的逆矩阵，供射线在局部空间求交
     */
    private static final class BoneEntry {
        /**
         * Part number as returned by classifyBone; 4 and 5 are treated as arms by raycast.
         */
        final int part;
        final Matrix4f matrix;
        final Matrix4f inverse;
        final List<AABB> cubeBoxes;

        BoneEntry(int part, Matrix4f matrix, Matrix4f inverse, List<AABB> cubeBoxes) {
            this.part = part;
            this.matrix = matrix;
            this.inverse = inverse;
            this.cubeBoxes = cubeBoxes;
        }
    }
}
