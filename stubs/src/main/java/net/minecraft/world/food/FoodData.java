// Stand-in for Minecraft's net.minecraft.world.food.FoodData (only the members this mod calls).
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public void eat(int nutrition, float saturationModifier) {
        // Here the values are only capped from above, while Minecraft also clamps both of them at
        // zero.
        foodLevel = Math.min(foodLevel + nutrition, 20);
        saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2.0F, foodLevel);
    }

    public void eat(FoodProperties food) {
        foodLevel = Math.min(foodLevel + food.nutrition(), 20);
        saturationLevel = Math.min(saturationLevel + food.saturation(), foodLevel);
    }

    public void setFoodLevel(int v) { foodLevel = v; }
    public boolean needsFood() { return foodLevel < 20; }
}
