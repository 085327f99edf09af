// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.molang.MolangParser (only what the animation loading here needs).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.molang;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/** Reads numeric values of animation files: plain numbers, or a variable name set with setValue. */
public class MolangParser {
    private final Map<String, Double> variables = new HashMap<>();

    public void setValue(String name, double value) {
        variables.put(name, value);
    }

    public double parseJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return 0;
        }
        String text = element.getAsString().trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            Double value = variables.get(text);
            if (value == null) {
                throw new IllegalArgumentException("Unknown molang value: " + text);
            }
            return value;
        }
    }
}
