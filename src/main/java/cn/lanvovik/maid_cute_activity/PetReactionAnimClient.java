/*
 * Adds "petreaction" and "petreactionhold" clips to the GeckoLib animation file cached for a
 * model's location. Both clips are read from one resource JSON of this mod and cached in separate
 * fields. Each location is recorded together with the AnimationFile instance it was handled with.
 * A later call skips work only if the cached file is still that same object, so a reload that
 * replaces the file causes both clips to be added again. A location with no cached file is not
 * recorded, so a later call tries again.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 客户端动画注入：为 EntityMaid 注入 petreaction 和 petreactionhold 动画。
 *
 * 动画 JSON 定义于：assets/maid_cute_activity/geckolib/animations/petreaction.animation.json
 * 可以直接修改该文件，无需改动代码。
 */
public final class PetReactionAnimClient {

    /**
     * Each name is both the key read from the JSON and the name the clip is put under.
     */
    public static final String ANIM_NAME_PETREACTION      = "petreaction";
    public static final String ANIM_NAME_PETREACTION_HOLD = "petreactionhold";

    /**
     * Each field stays null until its clip loads; a failed load leaves it null for a later retry.
     */
    private static Animation cachedPetReactionAnimation;
    private static Animation cachedPetReactionHoldAnimation;

    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    // The cached file each location was handled with; a resource reload replaces it.
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private PetReactionAnimClient() {}

    /**
     * 为传入实体所用的 GeckoLib 模型注入 petreaction 和 petreactionhold 动画。
     *
     * @param event 当前实体动画事件（提供 getAnimatableEntity()）
     */
    public static void ensurePetReactionInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        // A file not yet in GeckoLibCache is not recorded, so a later call tries again.
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (animFile == null) {
            return;
        }
        // The test compares by reference, so an equal-looking but newly created file still counts
        // as new.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }

        if (animFile != null) {
            // Each clip is added only when missing, so a model's own definition of either name is
            // kept.
            if (animFile.getAnimation(ANIM_NAME_PETREACTION) == null) {
                Animation anim = getOrLoadAnimation(ANIM_NAME_PETREACTION);
                if (anim != null) animFile.putAnimation(ANIM_NAME_PETREACTION, anim);
            }
            if (animFile.getAnimation(ANIM_NAME_PETREACTION_HOLD) == null) {
                Animation anim = getOrLoadAnimation(ANIM_NAME_PETREACTION_HOLD);
                if (anim != null) animFile.putAnimation(ANIM_NAME_PETREACTION_HOLD, anim);
            }
        }

        // The location and file are recorded even if a clip failed to load. That same file
        // instance is not retried until it is replaced.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadAnimation(String animName) {
        // Any name other than "petreaction" uses the hold slot.
        Animation cached = ANIM_NAME_PETREACTION.equals(animName) ? cachedPetReactionAnimation : cachedPetReactionHoldAnimation;
        if (cached != null) return cached;

        // Both clips come from one file, so each cache miss opens and parses the whole file again.
        Animation loaded = loadAnimation("geckolib/animations/petreaction.animation.json", animName);
        if (ANIM_NAME_PETREACTION.equals(animName)) {
            cachedPetReactionAnimation = loaded;
        } else {
            cachedPetReactionHoldAnimation = loaded;
        }
        return loaded;
    }

    /**
     * Returns the named clip from the file's "animations" object. The result is null if the
     * resource or key is missing, or if any step throws.
     */
    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
