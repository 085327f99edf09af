// Stand-in for Minecraft's net.minecraft.client.User (only the members this mod's stand-ins call).
package net.minecraft.client;

import java.util.UUID;

/** Who is logged in on this client; the local player takes this name and UUID. */
public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return profileId; }
}
