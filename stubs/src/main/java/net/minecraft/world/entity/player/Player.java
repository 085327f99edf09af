// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (only the members this mod calls).
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.util.ArrayList;
import java.util.List;

/** A named player: inventory, food, sleep timer, game mode, and the chat lines it was shown. */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    protected FoodData foodData = new FoodData();
    private int sleepCounter;
    private GameType gameType = GameType.SURVIVAL;
    /** Every chat and action-bar line shown to this player, in order (stand-in state). */
    public final List<String> receivedMessages = new ArrayList<>();

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
    }

    @Override public Component getName() { return Component.literal(name); }
    public String getScoreboardName() { return name; }

    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public boolean canEat(boolean canAlwaysEat) { return canAlwaysEat || isCreative() || foodData.needsFood(); }
    @Override public ItemStack eat(Level level, ItemStack stack, FoodProperties food) { foodData.eat(food); return super.eat(level, stack, food); }
    public boolean isLocalPlayer() { return false; }

    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - 2);
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - 2, stack);
        }
    }

    // --- messages ---
    @Override public void sendSystemMessage(Component message) {
        String line = message.getString();
        // The line is recorded and printed to standard output; in the game a server player sends
        // it to its client instead.
        receivedMessages.add(line);
        System.out.println("[seen] chat " + name + ": " + line);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (!actionBar) {
            sendSystemMessage(message);
            return;
        }
        String line = message.getString();
        receivedMessages.add(line);
        System.out.println("[seen] actionbar " + name + ": " + line);
    }

    // --- sleeping ---
    @Override public void startSleeping(BlockPos pos) {
        sleepCounter = 0;
        super.startSleeping(pos);
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        super.stopSleeping();
        // updateLevelForSleepingPlayers is ignored; in the game a true value on a server level
        // refreshes its count of sleeping players.
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= 100; }
    public int getSleepTimer() { return sleepCounter; }

    // --- dropping and picking up ---
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    /** Throws the stack from the eyes in the look direction. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        // dropAround is ignored and no random spread is added, unlike the game, which scatters
        // dropAround items and jitters ordinary throws.
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    /** Posts PlayerTickEvent.Pre and .Post around the tick; counts the sleep timer. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (isSleeping()) {
            if (sleepCounter < 100) sleepCounter++;
        } else if (sleepCounter > 0 && ++sleepCounter >= 110) {
            sleepCounter = 0;
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && isAlive()) {
            // Only item entities are touched, and spectators pick items up too; the game touches
            // every nearby entity and skips spectators.
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                item.playerTouch(this);
            }
        }
    }

    /** A dead player stays in the level (until it respawns). */
    @Override protected void tickDeath() { deathTime++; }

    @Override public String toString() { return "Player[" + name + "]#" + getId(); }
}
