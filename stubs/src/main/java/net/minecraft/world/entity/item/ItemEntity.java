// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (only the members this mod calls).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.UUID;

/** A dropped stack; a player touching it picks it up once its pickup delay is over; gone after 6000 ticks. */
public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;
    private int age;
    private UUID thrower;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level);
        this.item = stack;
        this.bbWidth = 0.25F;
        this.bbHeight = 0.25F;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setThrower(Entity entity) { thrower = entity.getUUID(); }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!level().isClientSide() && ++age >= 6000) discard();
    }

    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || isRemoved()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
