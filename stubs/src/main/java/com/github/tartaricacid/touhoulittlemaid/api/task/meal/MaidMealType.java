// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.task.meal.MaidMealType (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.task.meal;

public enum MaidMealType {
    WORK_MEAL,
    HOME_MEAL
}
