// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths (only the members this mod calls).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /** System property "maid_cute_activity.configDir", or a fresh temp dir made on first use. */
    CONFIGDIR;

    private Path path;

    public synchronized Path get() {
        if (path == null) {
            String dir = System.getProperty("maid_cute_activity.configDir");
            try {
                path = dir != null ? Files.createDirectories(Path.of(dir)) : Files.createTempDirectory("config");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return path;
    }
}
