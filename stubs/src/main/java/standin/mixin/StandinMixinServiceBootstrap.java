// Stand-in for the loader's mixin service bootstrap (NeoForge's FML): names the stand-in service.
package standin.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandinMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Stand-in"; }
    @Override public String getServiceClassName() { return "standin.mixin.StandinMixinService"; }
    @Override public void bootstrap() { }
}
