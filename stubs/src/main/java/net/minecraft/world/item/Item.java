// Stand-in for Minecraft's net.minecraft.world.item.Item (only the members this mod calls).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Item implements ItemLike {
    /** Block -> its item, filled by BlockItem. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    /** Default components every new stack of this item starts with. */
    final Map<DataComponentType<?>, Object> components;
    /** Plain tag membership (stand-in state; the game binds tags from data). */
    public final Set<TagKey<Item>> tags = new HashSet<>();

    public Item(Properties properties) {
        this.components = new HashMap<>(properties.components);
    }

    @Override public Item asItem() { return this; }

    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        return new net.minecraft.core.Holder.Reference<>(this, tags);
    }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        // When the player cannot eat, this passes; the game's Item.use fails instead.
        if (food != null && player.canEat(food.canAlwaysEat())) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    /** Ticks a use lasts: food for its eating time. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food == null ? 0 : (int) (food.eatSeconds() * 20.0F);
    }

    /** A use that ran its time: food is eaten. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food == null ? stack : entity.eat(level, stack, food);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
        public Properties stacksTo(int n) { return component(DataComponents.MAX_STACK_SIZE, n); }
        /**
         * Only the stack size becomes 1; the game also gives the item MAX_DAMAGE d and DAMAGE 0
         * components, so stacks here carry no damage.
         */
        public Properties durability(int d) { return stacksTo(1); }
    }
}
