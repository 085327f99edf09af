// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (only the members this mod calls or its mixins target).
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.player.Player;

/** The client's own player: reads the movement keys into {@link #input} each tick. */
public class LocalPlayer extends Player {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    private final StatsCounter stats;
    private final ClientRecipeBook recipeBook;
    public Input input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, StatsCounter stats,
                       ClientRecipeBook recipeBook, boolean wasShiftKeyDown, boolean wasSprinting) {
        super(level, minecraft.getUser().getName());
        setUUID(minecraft.getUser().getProfileId());
        this.minecraft = minecraft;
        this.connection = connection;
        this.stats = stats;
        this.recipeBook = recipeBook;
        this.input = new KeyboardInput(minecraft.options);
        setShiftKeyDown(wasShiftKeyDown);
        setSprinting(wasSprinting);
    }

    public StatsCounter getStats() {
        return stats;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public boolean isLocalPlayer() {
        return true;
    }

    /** Reads the keys into input, applies sneaking from it, then ticks as any player. */
    @Override
    public void tick() {
        input.tick(isShiftKeyDown(), 0.3F);
        setShiftKeyDown(input.shiftKeyDown);
        super.tick();
    }
}
