// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleDataCollection (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

import java.util.TreeMap;
import java.util.TreeSet;

/** A maid's current bubbles by id (ids grow, so the lowest key is the oldest bubble). */
public class ChatBubbleDataCollection {
    /** Sorted id set; firstLong() is the oldest id. */
    public static class Keys extends TreeSet<Long> {
        public long firstLong() {
            return first();
        }
    }

    private final TreeMap<Long, IChatBubbleData> bubbles = new TreeMap<>();

    public Keys keySet() {
        Keys keys = new Keys();
        keys.addAll(bubbles.keySet());
        return keys;
    }

    public int size() {
        return bubbles.size();
    }

    public IChatBubbleData get(long id) {
        return bubbles.get(id);
    }

    public IChatBubbleData remove(long id) {
        return bubbles.remove(id);
    }

    public void put(long id, IChatBubbleData data) {
        bubbles.put(id, data);
    }
}
