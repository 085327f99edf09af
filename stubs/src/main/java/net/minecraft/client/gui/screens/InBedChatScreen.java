// Stand-in for Minecraft's net.minecraft.client.gui.screens.InBedChatScreen (only the members this mod calls).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat screen shown while lying in bed. */
public class InBedChatScreen extends Screen {
    public InBedChatScreen() {
        super(Component.translatable("chat_screen.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
