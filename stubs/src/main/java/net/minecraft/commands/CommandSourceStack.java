// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (only the members this mod calls).
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command (entity may be null for the console), where, and with which permission level; keeps the replies. */
public class CommandSourceStack {
    private final Entity entity;
    private final ServerLevel level;
    private final int permissionLevel;
    public final List<Component> messages = new ArrayList<>();

    public CommandSourceStack(Entity entity, ServerLevel level, int permissionLevel) {
        this.entity = entity;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    /** allowLogging would also tell other operators; here the one line is shown to the source. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component c = message.get();
        messages.add(c);
        System.out.println("[seen] chat " + c.getString());
    }

    public void sendFailure(Component message) {
        messages.add(message);
        System.out.println("[seen] chat (failure) " + message.getString());
    }
}
