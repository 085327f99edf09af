// Stand-in for Minecraft's net.minecraft.client.Minecraft (only the members this mod calls).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client half of the one-JVM game: its player, level, crosshair target, open screen and keys. */
public class Minecraft {
    private static Minecraft instance;

    /** GUI-scaled window size handed to screens. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Screen screen;
    public boolean smartCull = true;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)));
    private Entity cameraEntity;
    private Overlay overlay;
    private ResourceManager resourceManager;
    private final DeltaTracker timer = DeltaTracker.ONE;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the old screen, opens the new one (null = back to the game); NeoForge may cancel the opening. */
    public void setScreen(Screen newScreen) {
        if (newScreen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, newScreen));
            if (opening.isCanceled()) return;
        }
        Screen old = screen;
        if (old != null) old.removed();
        screen = newScreen;
        System.out.println("[seen] screen " + (newScreen == null ? "none" : newScreen.getClass().getSimpleName()));
        if (newScreen != null) newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Stand-in hook: the launcher hands over the resource manager the game would have loaded. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public User getUser() {
        return user;
    }

    /** Stand-in hook: log in as someone else (e.g. the same name/UUID as the server's player). */
    public void setUser(User user) {
        this.user = user;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getTimer() {
        return timer;
    }
}
