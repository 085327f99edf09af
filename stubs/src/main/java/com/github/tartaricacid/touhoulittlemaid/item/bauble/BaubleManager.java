// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.item.bauble;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Which items are maid baubles and their behaviour (each @LittleMaidExtension binds into it at start; one set per game). */
public class BaubleManager {
    private static final Map<Item, IMaidBauble> baubles = new LinkedHashMap<>();

    public void bind(Item item, IMaidBauble bauble) {
        baubles.put(item, bauble);
    }

    public static IMaidBauble getBauble(ItemStack stack) {
        return stack.isEmpty() ? null : baubles.get(stack.getItem());
    }

    public int size() {
        return baubles.size();
    }
}
