// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen (only the members this mod calls).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
    }

    /** Draws an entity preview in the box; nothing is rendered here. */
    public static void renderEntityInInventoryFollowsAngle(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float angleXComponent, float angleYComponent, LivingEntity entity) {
        guiGraphics.calls.add("entity " + entity.getId() + " in " + x1 + "," + y1 + "-" + x2 + "," + y2);
    }
}
