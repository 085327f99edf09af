// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

/** One chat bubble over a maid. */
public interface IChatBubbleData {
    /** Game ticks the bubble stays. */
    int existTick();

    /** The text a player reads in it. */
    String text();
}
