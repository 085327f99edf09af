// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.util.ParseI18n (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.util;

import net.minecraft.network.chat.Component;

public class ParseI18n {
    /** "{key}" becomes a translatable component of key; any other text is literal. */
    public static Component parse(String text) {
        if (text != null && text.length() >= 2 && text.startsWith("{") && text.endsWith("}")) {
            return Component.translatable(text.substring(1, text.length() - 1));
        }
        return Component.literal(text == null ? "" : text);
    }
}
