// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.resource;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.molang.MolangParser;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Loaded animation files by their location (filled by whoever loads the models, e.g. the launcher or a test). */
public class GeckoLibCache {
    private static final GeckoLibCache INSTANCE = new GeckoLibCache();

    public final MolangParser parser = new MolangParser();
    private final Map<ResourceLocation, AnimationFile> animations = new HashMap<>();

    public static GeckoLibCache getInstance() {
        return INSTANCE;
    }

    public Map<ResourceLocation, AnimationFile> getAnimations() {
        return animations;
    }
}
