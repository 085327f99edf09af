/*
 * Keeps a maid's chat-bubble collection under a configured cap by evicting entries before each new
 * bubble is added. maxBubbles clamps the configured value to at least 0 and uses 3 if reading the
 * config throws.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleDataCollection;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

/**
 * 限制女仆头上同时存在的聊天气泡数量（读取配置 maidBubbleLimit，读取失败时为 3）。
 */
public final class MaidChatBubbles {
    private MaidChatBubbles() {}

    private static int maxBubbles() {
        try {
            // A negative config value becomes 0, which add treats as bubbles turned off.
            return Math.max(0, ModConfig.CONFIG.maidBubbleLimit.get());
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * 添加气泡：若已有 >= 上限 (maidBubbleLimit) 个气泡，先移除最早的气泡直到低于上限，再添加新的；
     * 上限为 0 时清空所有已有气泡，且不添加本次气泡。
     */
    public static void add(EntityMaid maid, IChatBubbleData bubble) {
        ChatBubbleManager manager = maid.getChatBubbleManager();
        ChatBubbleDataCollection collection = manager.getChatBubbleDataCollection();
        int max = maxBubbles();
        if (max <= 0) {
            // 配置为不显示气泡：清空已有的，本次也跳过
            while (!collection.keySet().isEmpty()) {
                // firstLong returns the smallest key, so eviction always runs in ascending key
                // order.
                collection.remove(collection.keySet().firstLong());
            }
            return;
        }
        // With max 3 and 3 bubbles present, one entry is removed, leaving 2, and the add brings
        // the count back to 3. The isEmpty check ends the loop once no keys remain.
        while (collection.size() >= max && !collection.keySet().isEmpty()) {
            collection.remove(collection.keySet().firstLong());
        }
        manager.addChatBubble(bubble);
    }
}
