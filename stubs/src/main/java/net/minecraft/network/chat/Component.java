// Stand-in for Minecraft's net.minecraft.network.chat.Component (only the members this mod calls).
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** No language files are loaded, so the text is the key itself (as the game shows a missing key). */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    /** This component's own text, without siblings. */
    String getContentsString();

    List<Component> getSiblings();

    Integer getColor();

    MutableComponent copy();

    /** Own text followed by every sibling's text. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
}
