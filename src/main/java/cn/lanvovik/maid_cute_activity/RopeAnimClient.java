/*
 * Adds the rope animation, read from this mod's own animation JSON, to the GeckoLib animation file
 * a maid model uses, so its controller can play it by name. ensureRopeInjected is the entry point:
 * it looks up the model's file in the GeckoLib cache and, on the first visit to that location,
 * gets the animation through getOrLoadRopeAnimation, which reads it with loadAnimation. The parsed
 * Animation is kept in one static field, and that same instance goes into every file that lacks
 * it.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Injects/loads the {@code rope} animation at runtime. */
public final class RopeAnimClient {

  /**
   * Used both as the key read from the JSON's animations object and as the name stored in the
   * target file, so a model that already defines its own rope animation keeps it.
   */
  public static final String ANIM_NAME = "rope";

  /**
   * Stays null until a load succeeds, so a failed read is tried again the next time a
   * not-yet-handled location needs it.
   */
  private static Animation cachedRopeAnimation;
  /**
   * Animation file locations already handled. A location is recorded even when its file was absent
   * or the load failed, so each location triggers a load attempt only once.
   */
  private static final Set<ResourceLocation> injectedModels = new HashSet<>();

  private RopeAnimClient() {}

  /** Ensures the rope animation is injected into the model's AnimationFile. */
  public static void ensureRopeInjected(AnimationEvent<?> event) {
    // The file may be null when the cache holds nothing for this location; both branches below
    // check for that.
    ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
    AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
    if (injectedModels.contains(animLocation)) {
      // A resource reload rebuilds the file without the shared copy; put the loaded copy back.
      if (animFile != null && cachedRopeAnimation != null
          && animFile.getAnimation(ANIM_NAME) == null) {
        animFile.putAnimation(ANIM_NAME, cachedRopeAnimation);
      }
      return;
    }

    // Only an existing file without its own rope entry receives the shared copy; with a null file
    // nothing is inserted, yet the location is still marked handled below.
    if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
      Animation anim = getOrLoadRopeAnimation();
      if (anim != null) {
        animFile.putAnimation(ANIM_NAME, anim);
      }
    }
    injectedModels.add(animLocation);
  }

  private static Animation getOrLoadRopeAnimation() {
    // The first successful call reads the JSON; later calls return the same object without
    // touching the resource manager.
    if (cachedRopeAnimation != null) return cachedRopeAnimation;
    cachedRopeAnimation =
        loadAnimation("geckolib/animations/rope.animation.json", ANIM_NAME);
    return cachedRopeAnimation;
  }

  private static Animation loadAnimation(String path, String animName) {
    // The path resolves in the maid_cute_activity namespace, so the file comes from this mod's
    // assets under geckolib/animations.
    ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
    try {
      Minecraft mc = Minecraft.getInstance();
      // A missing resource throws here and, like malformed JSON or a non-object root, ends in the
      // catch below with null.
      Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
      try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        if (json != null && json.has("animations")) {
          JsonObject animations = json.getAsJsonObject("animations");
          if (animations.has(animName)) {
            Map.Entry<String, JsonElement> entry =
                Map.entry(animName, animations.get(animName));
            // Only the named entry is deserialized. It is passed as a name and JSON pair, together
            // with the cache's shared parser.
            return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
          }
        }
      }
    } catch (Exception ignored) {}
    // A null result leaves cachedRopeAnimation empty, and nothing is put into the file.
    return null;
  }
}
