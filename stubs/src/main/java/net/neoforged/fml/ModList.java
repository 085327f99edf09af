// Stand-in for NeoForge's net.neoforged.fml.ModList (only the members this mod calls).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods by id: a plain map the launcher fills with add(). */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** The launcher's part: marks a mod as loaded. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
