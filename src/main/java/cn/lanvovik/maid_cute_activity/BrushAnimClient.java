/*
 * Client-only code that registers six brush key mappings on the mod bus and packs their pressed
 * states into one int. It also adds the brush animations from the mod's own animation JSON to
 * whatever GeckoLib AnimationFile a model uses. ensureBrushInjected is meant to be called from an
 * animation event. Injection is remembered per file location and per AnimationFile instance, so a
 * reload that replaces the instance leads to injection again. Parsed animations are cached by name
 * across calls.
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
import com.mojang.blaze3d.platform.InputConstants;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Client-side: brush key mappings + animation loading from brush.animation.json.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "maid_cute_activity", bus = EventBusSubscriber.Bus.MOD)
public final class BrushAnimClient {

	// ---- Animation names (must match brush.animation.json keys) ----
	public static final String ANIM_BRUSH0 = "brush0";
	public static final String ANIM_BRUSH1 = "brush1";
	public static final String ANIM_BRUSH2 = "brush2";
	public static final String ANIM_BRUSH3 = "brush3";
	public static final String ANIM_BRUSH4 = "brush4";
	public static final String ANIM_HAIRHAPPY = "brushhairhappy";
	public static final String ANIM_TAILHAPPY = "brushtailhappy";
	public static final String ANIM_EARHAPPY = "brushearhappy";

	/**
	 * Resolved under the maid_cute_activity namespace when loading.
	 */
	private static final String ANIM_FILE = "geckolib/animations/brush.animation.json";

	/**
	 * Injection walks these names in this order.
	 */
	private static final String[] ALL_ANIMS = {ANIM_BRUSH0, ANIM_BRUSH1, ANIM_BRUSH2, ANIM_BRUSH3, ANIM_BRUSH4, ANIM_HAIRHAPPY, ANIM_TAILHAPPY, ANIM_EARHAPPY,};

	// ---- Key mappings ----
	private static KeyMapping keyUp;
	/**
	 * Each key stays null until registration runs; collectFlags treats a null key as not pressed.
	 */
	private static KeyMapping keyDown;
	private static KeyMapping keyLeft;
	private static KeyMapping keyRight;
	private static KeyMapping keyRotateCw;
	private static KeyMapping keyRotateCcw;

	private BrushAnimClient() {
	}

	// ---- Registration ----

	@SubscribeEvent
	public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		// Each mapping gets its own translation key, all share one category, and each has a
		// default key code.
		keyUp = new KeyMapping("key.maid_cute_activity.brush_up", InputConstants.Type.KEYSYM, 265, "key.categories.maid_cute_activity");
		keyDown = new KeyMapping("key.maid_cute_activity.brush_down", InputConstants.Type.KEYSYM, 264, "key.categories.maid_cute_activity");
		keyLeft = new KeyMapping("key.maid_cute_activity.brush_left", InputConstants.Type.KEYSYM, 263, "key.categories.maid_cute_activity");
		keyRight = new KeyMapping("key.maid_cute_activity.brush_right", InputConstants.Type.KEYSYM, 262, "key.categories.maid_cute_activity");
		keyRotateCw = new KeyMapping("key.maid_cute_activity.brush_rotate_cw", InputConstants.Type.KEYSYM, 82, "key.categories.maid_cute_activity");
		keyRotateCcw = new KeyMapping("key.maid_cute_activity.brush_rotate_ccw", InputConstants.Type.KEYSYM, 89, "key.categories.maid_cute_activity");

		event.register(keyUp);
		event.register(keyDown);
		event.register(keyLeft);
		event.register(keyRight);
		event.register(keyRotateCw);
		event.register(keyRotateCcw);
	}

	// ---- Input collection ----

	/**
	 * Pack all 6 key states into a single int bitmask.
	 * Bits 0-5: up, down, left, right, rotateCw, rotateCcw.
	 */
	public static int collectFlags() {
		// With up and rotate clockwise held, flags = 1 | 16 = 17.
		int flags = 0;
		if(keyUp != null && keyUp.isDown()) flags |= (1);
		if(keyDown != null && keyDown.isDown()) flags |= (1 << 1);
		if(keyLeft != null && keyLeft.isDown()) flags |= (1 << 2);
		if(keyRight != null && keyRight.isDown()) flags |= (1 << 3);
		if(keyRotateCw != null && keyRotateCw.isDown()) flags |= (1 << 4);
		if(keyRotateCcw != null && keyRotateCcw.isDown()) flags |= (1 << 5);
		return flags;
	}

	// ---- Animation injection ----

	// Track which model locations have already been injected to avoid per-frame work.
	private static final Set<ResourceLocation> INJECTED_MODELS = new HashSet<>();
	// The AnimationFile instance each location was injected into; a reload replaces it.
	private static final Map<ResourceLocation, AnimationFile> INJECTED_FILES = new HashMap<>();

	/**
	 * Inject all brush animations into the model's existing AnimationFile.
	 */
	public static void ensureBrushInjected(AnimationEvent<?> event) {
		ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
		// Try to get the AnimationFile already loaded by GeckoLib.
		AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
		// Skips only when this location was done and GeckoLib still holds the same file instance.
		// A reload gives a new instance, which fails this test.
		if(INJECTED_MODELS.contains(animLocation) && INJECTED_FILES.get(animLocation) == animFile) {
			return;
		}
		// Marking depends only on whether the file exists, not on whether any animation was added.
		boolean changed = animFile != null;
		if(animFile != null) {
			for (String name : ALL_ANIMS) {
				// An animation already present under the same name is never overwritten.
				if(animFile.getAnimation(name) == null) {
					Animation anim = getOrLoad(name);
					// A name that failed to load is skipped. Its null is cached, so it is not
					// retried.
					if(anim != null) {
						animFile.putAnimation(name, anim);
					}
				}
			}
		}
		// Only mark as injected (until the AnimationFile is replaced) if the AnimationFile actually existed.
		if(changed) {
			INJECTED_MODELS.add(animLocation);
			INJECTED_FILES.put(animLocation, animFile);
		}
	}

	// ---- Internal: load animations from brush.animation.json ----

	private static final Map<String, Animation> CACHE = new HashMap<>();

	private static Animation getOrLoad(String name) {
		// containsKey is used instead of a null check so that cached null results also return
		// early.
		if(CACHE.containsKey(name)) return CACHE.get(name);
		Animation anim = loadAnimation(name);
		CACHE.put(name, anim);
		return anim;
	}

	private static Animation loadAnimation(String name) {
		// Each call reopens and reparses the whole file just to pull out one named animation.
		ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", ANIM_FILE);
		try {
			Minecraft mc = Minecraft.getInstance();
			Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
			// try-with-resources closes the stream whether or not parsing succeeds.
			try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				if(json != null && json.has("animations")) {
					JsonObject animations = json.getAsJsonObject("animations");
					if(animations.has(name)) {
						JsonElement element = animations.get(name);
						// The deserializer takes a name–element pair, so one is built from the
						// lookup.
						Map.Entry<String, JsonElement> entry = Map.entry(name, element);
						return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
					}
				}
			}
		} catch (Exception ignored) {
		}
		// Any exception, such as a missing resource or malformed JSON, is swallowed and ends here
		// with null.
		return null;
	}
}
