// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.chatbubble;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.HashMap;
import java.util.Map;

/** A maid's chat bubbles: added ones are shown (printed) and dropped after their exist time (tick()). */
public class ChatBubbleManager {
    private final EntityMaid maid;
    private final ChatBubbleDataCollection collection = new ChatBubbleDataCollection();
    private final Map<Long, Long> expireTick = new HashMap<>();
    private long nextId = 1;

    public ChatBubbleManager(EntityMaid maid) {
        this.maid = maid;
    }

    public ChatBubbleDataCollection getChatBubbleDataCollection() {
        return collection;
    }

    public long addChatBubble(IChatBubbleData data) {
        long id = nextId++;
        collection.put(id, data);
        expireTick.put(id, (long) maid.tickCount + data.existTick());
        System.out.println("[seen] bubble maid#" + maid.getId() + ": " + data.text());
        return id;
    }

    /** Removes bubbles whose time is over (called from the maid's tick). */
    public void tick() {
        for (long id : collection.keySet()) {
            Long end = expireTick.get(id);
            if (end == null || maid.tickCount >= end) {
                collection.remove(id);
                expireTick.remove(id);
            }
        }
    }
}
