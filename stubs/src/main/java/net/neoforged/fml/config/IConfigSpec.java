// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec (only members this mod calls).
package net.neoforged.fml.config;

/** Marks a config spec that a mod container can register. */
public interface IConfigSpec {
}
