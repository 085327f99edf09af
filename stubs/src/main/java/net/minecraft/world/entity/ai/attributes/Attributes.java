// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (only the members this mod calls).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = make("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = make("knockback_resistance", 0.0, 0.0, 1.0);

    private static Holder<Attribute> make(String name, double def, double min, double max) {
        // These are direct holders, not registered game holders, so no registry key is attached.
        return Holder.direct(new Attribute("attribute.name.generic." + name, def, min, max));
    }
}
