// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (only the members this mod calls).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Optional;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    /** Resources read from assets/<namespace>/<path> on the class path (as the mod's jar is read in game). */
    static ResourceManager ofClassPath(ClassLoader loader) {
        return location -> {
            String path = "assets/" + location.getNamespace() + "/" + location.getPath();
            URL url = loader.getResource(path);
            return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
        };
    }
}
