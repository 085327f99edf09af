// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (only the members this mod calls).
package net.minecraft.world.entity.ai.attributes;

/** An attribute with a default value and the range its value is clamped to. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId; this.defaultValue = defaultValue; this.minValue = minValue; this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public double sanitizeValue(double v) { return Double.isNaN(v) ? minValue : Math.max(minValue, Math.min(maxValue, v)); }

    @Override public String toString() { return descriptionId; }
}
