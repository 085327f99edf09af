// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;

import net.minecraft.network.chat.Component;

/** A text bubble; type2 is the second bubble style. */
public class TextChatBubbleData implements IChatBubbleData {
    /** Default life of a bubble: 10 s. */
    public static final int DEFAULT_EXIST_TICK = 200;

    private final int existTick;
    private final Component text;
    private final int type;

    private TextChatBubbleData(int existTick, Component text, int type) {
        this.existTick = existTick;
        this.text = text;
        this.type = type;
    }

    public static TextChatBubbleData type2(Component text) {
        return new TextChatBubbleData(DEFAULT_EXIST_TICK, text, 2);
    }

    public int getType() {
        return type;
    }

    @Override
    public int existTick() {
        return existTick;
    }

    @Override
    public String text() {
        return text.getString();
    }
}
