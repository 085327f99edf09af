// Stand-in for NeoForge's net.neoforged.fml.ModContainer (only the members this mod calls).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod: its id, version and the configs it registered. */
public class ModContainer {
    private final String modId;
    private final String version;
    private final List<ModConfig> configs = new ArrayList<>();

    /** A mod whose metadata gives no version. */
    public ModContainer(String modId) {
        this(modId, "0.0NONE");
    }

    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getVersion() {
                return version;
            }
        };
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    /** The configs registered so far (the launcher fires ModConfigEvent.Loading for each). */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
