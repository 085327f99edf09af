// Stand-in for NeoForge's net.neoforged.api.distmarker.OnlyIn (only the members this mod calls).
package net.neoforged.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
