// Stand-in for Minecraft's net.minecraft.client.KeyMapping (only the members this mod calls).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
        bind(this);
    }

    private static void bind(KeyMapping m) {
        MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    /** The game's input handler calls this when a key goes down: each mapping bound to it gets one more queued click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    /** The game's input handler calls this on key press/release. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.setDown(down);
    }

    /** Rebuilds the key -> mapping lookup after keys changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) bind(m);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    /**
     * This returns the raw flag, while NeoForge's KeyMapping also requires the key's modifier and
     * conflict context to be active.
     */
    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { this.isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        isDown = false;
    }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public InputConstants.Key getKey() { return key; }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public boolean matches(int keysym, int scancode) {
        if (keysym == -1) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    @Override
    public String toString() { return name + "=" + key; }
}
