// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.file;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The clips of one model's animation file, by clip name. */
public class AnimationFile {
    private final Map<String, Animation> animations = new LinkedHashMap<>();

    public Animation getAnimation(String name) {
        return animations.get(name);
    }

    public void putAnimation(String name, Animation animation) {
        animations.put(name, animation);
    }

    public Collection<Animation> animations() {
        return animations.values();
    }
}
