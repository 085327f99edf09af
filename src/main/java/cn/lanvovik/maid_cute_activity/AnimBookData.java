/*
 * Holds the maid model ids that should not get this mod's custom animations, plus a switch that
 * excludes every YSM model. It saves both as JSON in the config directory. The file is read lazily
 * by the first call that needs the data and is never read again. Toggles and setters change memory
 * only; the file changes when save is called. Every method except isCustomAnimation and isExcluded
 * is synchronized on the class.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 女仆动画册数据：记录哪些女仆模型不使用本模组的自定义动画，并持久化到配置文件。
 * <p>
 * 数据入口：{@link #isExcluded(EntityMaid)} 检查排除列表与 YSM 开关。
 */
public final class AnimBookData {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Ids of 100 and up count as custom; 99 does not.
     */
    private static final int CUSTOM_ANIMATION_MIN_ID = 100;

    private AnimBookData() {
    }

    /**
     * 动画 ID 不小于 {@link #CUSTOM_ANIMATION_MIN_ID} 视为自定义动画。
     */
    public static boolean isCustomAnimation(int animationId) {
        return animationId >= CUSTOM_ANIMATION_MIN_ID;
    }

    /**
     * Resolved once, when the class loads.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("maid_cute_activity_animbook.json");

    /** 由女仆动画册管理的排除列表（按 maid modelId 键值） */
    private static final Set<String> EXCLUDED_MODELS = new LinkedHashSet<>();

    /** 是否排除所有 YSM 模型 */
    private static boolean excludeYsm = false;

    /**
     * Set before reading, so a missing or broken file is tried only once per run and the defaults
     * stay.
     */
    private static boolean loaded = false;

    // ===== 公开查询 API =====

    /**
     * 女仆是否被排除：开启 YSM 排除且使用 YSM 模型，或其 modelId 在排除列表中。
     */
    public static boolean isExcluded(EntityMaid maid) {
        // A null maid counts as not excluded.
        if (maid == null) return false;
        ensureLoaded();
        // The YSM switch takes precedence over the per-model list.
        if (excludeYsm && maid.isYsmModel()) return true;
        String modelId = maid.getModelId();
        return modelId != null && EXCLUDED_MODELS.contains(modelId);
    }

    // ===== 女仆动画册管理 API =====

    /**
     * 查询给定 modelId 是否在排除列表中。
     */
    public static synchronized boolean isModelExcluded(String modelId) {
        ensureLoaded();
        return modelId != null && EXCLUDED_MODELS.contains(modelId);
    }

    public static synchronized int count() {
        ensureLoaded();
        return EXCLUDED_MODELS.size();
    }

    public static synchronized boolean isYsmExcluded() {
        ensureLoaded();
        return excludeYsm;
    }

    /**
     * 切换给定 modelId 的排除状态；返回新的排除状态。
     */
    public static synchronized boolean toggleModel(String modelId) {
        if (modelId == null) return false;
        ensureLoaded();
        // remove reports whether the id was present, which picks the toggle direction in one
        // lookup.
        if (EXCLUDED_MODELS.remove(modelId)) {
            return false;  // 已从排除表移除
        } else {
            EXCLUDED_MODELS.add(modelId);
            return true;   // 新排除
        }
    }

    public static synchronized void setExcludeYsm(boolean value) {
        ensureLoaded();
        excludeYsm = value;
    }

    // ===== 持久化 =====

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        // No file means defaults: no model excluded and YSM not excluded.
        if (!Files.isRegularFile(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return;
            JsonObject obj = root.getAsJsonObject();
            // Each key is optional and type-checked, so an absent or wrongly typed entry keeps its
            // default.
            if (obj.has("excludeYsm") && obj.get("excludeYsm").isJsonPrimitive())
                excludeYsm = obj.get("excludeYsm").getAsBoolean();
            if (obj.has("excludedModels") && obj.get("excludedModels").isJsonArray()) {
                for (JsonElement el : obj.getAsJsonArray("excludedModels")) {
                    // Non-string primitives are stored in string form, and duplicates collapse in
                    // the set.
                    if (el.isJsonPrimitive()) EXCLUDED_MODELS.add(el.getAsString());
                }
            }
        } catch (Exception e) {
            // On a read error, the values parsed before the error stay in memory.
            LOG.warn("[maid_cute_activity] 读取女仆动画册配置失败: {}", e.getMessage());
        }
    }

    public static synchronized void save() {
        ensureLoaded();
        JsonObject obj = new JsonObject();
        obj.addProperty("excludeYsm", excludeYsm);
        JsonArray arr = new JsonArray();
        // LinkedHashSet keeps insertion order: ids read from the file come first, then ids added
        // by later toggles.
        for (String id : EXCLUDED_MODELS) arr.add(id);
        obj.add("excludedModels", arr);
        try {
            // The file is overwritten as a whole, as a single line of compact JSON.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                writer.write(obj.toString());
            }
        } catch (Exception e) {
            // A failed write leaves the in-memory state unchanged.
            LOG.warn("[maid_cute_activity] 保存女仆动画册配置失败: {}", e.getMessage());
        }
    }
}
