// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo (only the members this mod calls).
package net.neoforged.neoforgespi.language;

/** What a mod's metadata says about it. The version is kept as its plain text (the host uses a version object). */
public interface IModInfo {
    String getModId();

    String getVersion();
}
