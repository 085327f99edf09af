// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.task.meal.MaidMealManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.task.meal;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAfterEatEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.meal.IMaidMeal;
import com.github.tartaricacid.touhoulittlemaid.api.task.meal.MaidMealType;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

/** The registered meals per meal type; every type starts with the plain "eat food" meal. */
public class MaidMealManager {
    private static final Map<MaidMealType, List<IMaidMeal>> MEALS = new EnumMap<>(MaidMealType.class);

    static {
        for (MaidMealType type : MaidMealType.values()) {
            List<IMaidMeal> meals = new ArrayList<>();
            meals.add(new FoodMeal(type == MaidMealType.WORK_MEAL ? Type.WORK_MEAL : Type.HOME_MEAL));
            MEALS.put(type, meals);
        }
    }

    public static List<IMaidMeal> getMaidMeals(MaidMealType type) {
        return MEALS.get(type);
    }

    /** Eats one item with a food component from the hand (using it meanwhile): heals by its nutrition, counts favorability, posts MaidAfterEatEvent. */
    private record FoodMeal(Type favorabilityType) implements IMaidMeal {
        @Override
        public boolean canMaidEat(EntityMaid maid, ItemStack stack, InteractionHand hand) {
            return !stack.isEmpty() && stack.has(DataComponents.FOOD);
        }

        @Override
        public void onMaidEat(EntityMaid maid, ItemStack stack, InteractionHand hand) {
            // While she eats, the food in her hand is her use item (as a living entity eats); it is used up at the end.
            maid.startUsingItem(hand);
            ItemStack eaten = stack.copyWithCount(1);
            FoodProperties food = eaten.getFoodProperties(maid);
            if (food != null) {
                maid.heal(food.nutrition());
            }
            maid.playSound(SoundEvents.GENERIC_EAT, 1.0F, 1.0F);
            maid.getFavorabilityManager().apply(favorabilityType);
            stack.shrink(1);
            maid.stopUsingItem();
            NeoForge.EVENT_BUS.post(new MaidAfterEatEvent(maid, eaten));
        }
    }
}
