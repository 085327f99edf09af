/*
 * Puts the shakewater animation from this mod's JSON into a maid model's GeckoLib animation file
 * when that file does not define one already. ensureShakeWaterInjected is the entry point. It
 * consults two static collections keyed by file location and, when work is needed, takes the
 * parsed animation from a cache that loadAnimation fills once. Because the handled file object is
 * stored as well, a replaced file is detected and filled again.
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
 * 客户端：注入/加载 shakewater 动画。
 */
public final class ShakeWaterAnimClient {

  /**
   * Used both as the key read from the JSON's animations object and as the name stored in the
   * target file.
   */
  public static final String ANIM_NAME = "shakewater";

  /**
   * Shared instance given to every file. It stays null until a load succeeds, so a failed read is
   * tried again on the next location that needs it.
   */
  private static Animation cachedShakeWaterAnimation;
  /**
   * Locations already handled. A failed or skipped load is recorded too, so it is not retried for
   * that location until its animation file is replaced.
   */
  private static final Set<ResourceLocation> injectedModels = new HashSet<>();
  /** The animation file each handled location had when it was handled. */
  private static final Map<ResourceLocation, AnimationFile> handledFiles = new HashMap<>();

  private ShakeWaterAnimClient() {}

  public static void ensureShakeWaterInjected(AnimationEvent<?> event) {
    ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
    AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
    // This is an identity comparison. Example: file A is handled, a reload puts file B in the
    // cache, and since B is not A, B is processed and gets the animation.
    if (injectedModels.contains(animLocation) && handledFiles.get(animLocation) == animFile) return;
    // A model that defines shakewater keeps its own. A null file inserts nothing but is still
    // recorded, and stays skipped while the cache keeps returning null.
    if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
      Animation anim = getOrLoadShakeWaterAnimation();
      if (anim != null) {
        animFile.putAnimation(ANIM_NAME, anim);
      }
    }
    injectedModels.add(animLocation);
    // Stored alongside the set entry so the check above can tell which file object was handled.
    handledFiles.put(animLocation, animFile);
  }

  private static Animation getOrLoadShakeWaterAnimation() {
    if (cachedShakeWaterAnimation != null) return cachedShakeWaterAnimation;
    cachedShakeWaterAnimation =
        loadAnimation("geckolib/animations/shakewater.animation.json", ANIM_NAME);
    return cachedShakeWaterAnimation;
  }

  private static Animation loadAnimation(String path, String animName) {
    ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
    try {
      Minecraft mc = Minecraft.getInstance();
      // A missing resource throws here and, like malformed JSON, ends in the catch below with
      // null.
      Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
      try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        if (json != null && json.has("animations")) {
          JsonObject animations = json.getAsJsonObject("animations");
          if (animations.has(animName)) {
            Map.Entry<String, JsonElement> entry =
                Map.entry(animName, animations.get(animName));
            // Only the named entry is deserialized, passed as a name and JSON pair with the
            // cache's shared parser.
            return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
          }
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }
}
