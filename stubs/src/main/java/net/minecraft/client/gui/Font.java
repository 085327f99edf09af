// Stand-in for Minecraft's net.minecraft.client.gui.Font (only the members this mod calls).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Plain metrics: 6 px per ASCII character, 9 px for any other, lines 9 px high. Nothing is drawn. */
public class Font {
    public final int lineHeight = 9;

    /** One wrapped line of text. */
    public record Line(String text) implements FormattedCharSequence {
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += text.charAt(i) < 128 ? 6 : 9;
        return w;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence seq) {
        return seq instanceof Line l ? width(l.text()) : 0;
    }

    /** Breaks the text into lines no wider than maxWidth (at least one character per line). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (char c : text.getString().toCharArray()) {
            if (c == '\n' || (!line.isEmpty() && width(line.toString() + c) > maxWidth)) {
                lines.add(new Line(line.toString()));
                line.setLength(0);
                if (c == '\n') continue;
            }
            line.append(c);
        }
        lines.add(new Line(line.toString()));
        return lines;
    }
}
