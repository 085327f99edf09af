// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig (only members this mod calls).
package net.neoforged.fml.config;

/** One registered config: its type, its spec and the mod that owns it. */
public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }
}
