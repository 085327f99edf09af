// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager (only the members this mod calls).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** The client's sound engine; only stop requests are kept (null id/source = all). */
public class SoundManager {
    public final List<String> stopped = new ArrayList<>();

    public void stop(ResourceLocation soundId, SoundSource source) {
        String line = (soundId == null ? "all" : soundId.toString()) + (source == null ? "" : " in " + source);
        stopped.add(line);
        System.out.println("[seen] sound stop " + line);
    }
}
