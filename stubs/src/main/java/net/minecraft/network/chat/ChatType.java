// Stand-in for Minecraft's net.minecraft.network.chat.ChatType (only the members this mod calls).
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class ChatType {
    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("chat_type")),
            ResourceLocation.withDefaultNamespace("chat"));

    /** A chat type tied to the sender's shown name. */
    public static Bound bind(ResourceKey<ChatType> chatType, Entity sender) {
        return new Bound(chatType, sender.getDisplayName());
    }

    public record Bound(ResourceKey<ChatType> chatType, Component name) {
        /** "<name> text", the normal chat line format. */
        public Component decorate(Component content) {
            return Component.literal("<" + name.getString() + "> ").append(content);
        }
    }
}
