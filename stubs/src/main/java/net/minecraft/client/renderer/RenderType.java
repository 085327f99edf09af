// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (only the members this mod calls).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A named draw state with its texture; one object per (name, texture). */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return TYPES.computeIfAbsent("entity_cutout_no_cull " + texture, k -> new RenderType("entity_cutout_no_cull", texture));
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name + "[" + texture + "]"; }
}
