// Stand-in for Minecraft's net.minecraft.network.chat.OutgoingChatMessage (only the members this mod calls).
package net.minecraft.network.chat;

import net.minecraft.server.level.ServerPlayer;

public interface OutgoingChatMessage {
    Component content();

    void sendToPlayer(ServerPlayer player, boolean filtered, ChatType.Bound chatType);

    /** An unsigned chat line shown under the bound sender's name. */
    record Disguised(Component content) implements OutgoingChatMessage {
        @Override
        public void sendToPlayer(ServerPlayer player, boolean filtered, ChatType.Bound chatType) {
            Component line = chatType.decorate(content);
            System.out.println("[seen] chat to " + player.getName().getString() + ": " + line.getString());
        }
    }
}
