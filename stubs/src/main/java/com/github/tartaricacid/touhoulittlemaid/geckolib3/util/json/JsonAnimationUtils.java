// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.molang.MolangParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class JsonAnimationUtils {
    /**
     * Turns one entry of an *.animation.json "animations" object (clip name -> clip JSON) into an Animation:
     * its loop type, its length (seconds in the file, ticks here: x20) and the names of its animated bones.
     */
    public static Animation deserializeJsonToAnimation(Map.Entry<String, JsonElement> element, MolangParser parser) {
        JsonObject json = element.getValue().getAsJsonObject();
        Animation animation = new Animation();
        animation.animationName = element.getKey();
        animation.loop = ILoopType.fromJson(json.get("loop"));
        animation.animationLength = json.has("animation_length")
                ? parser.parseJson(json.get("animation_length")) * 20.0
                : -1;
        if (json.has("bones") && json.get("bones").isJsonObject()) {
            animation.boneNames.addAll(json.getAsJsonObject("bones").keySet());
        }
        return animation;
    }
}
