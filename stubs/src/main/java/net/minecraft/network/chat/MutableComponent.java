// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (only the members this mod calls).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

/** Literal text or a translation key with args, plus colour/format and appended siblings. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();
    private Integer color;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    @Override
    public String getContentsString() { return text != null ? text : key; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public Integer getColor() { return color; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        for (ChatFormatting f : formatting) {
            if (f.isColor()) color = f.getColor();
            formats.add(f);
        }
        return this;
    }

    public MutableComponent withColor(int rgb) {
        color = rgb;
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.siblings.addAll(siblings);
        c.formats.addAll(formats);
        c.color = color;
        return c;
    }

    /**
     * Gives the plain text here, while the game's toString prints a debug form of the contents
     * with any style and siblings.
     */
    @Override
    public String toString() { return getString(); }
}
