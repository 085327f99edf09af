// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an ILittleMaid implementation to be constructed and called at start. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LittleMaidExtension {
}
