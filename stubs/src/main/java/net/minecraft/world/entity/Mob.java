// Stand-in for Minecraft's net.minecraft.world.entity.Mob (only the members this mod calls).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Navigation, look control, target, leash holder, home restriction, no-AI flag. */
public abstract class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected LookControl lookControl;
    private LivingEntity target;
    private Entity leashHolder;
    private boolean noAi;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;

    protected Mob(Level level) {
        super(level);
        this.navigation = new PathNavigation(this, level);
        this.lookControl = new LookControl(this);
    }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    // --- leash ---
    public boolean isLeashed() { return leashHolder != null; }
    public Entity getLeashHolder() { return leashHolder; }
    /**
     * The broadcast flag is ignored in this stub, so no leash update reaches clients, unlike the
     * game, which sends one to tracking players when it is true.
     */
    public void setLeashedTo(Entity holder, boolean broadcast) { leashHolder = holder; }

    /** Unties the leash, dropping a lead item if asked. */
    public void dropLeash(boolean broadcast, boolean dropItem) {
        if (leashHolder == null) return;
        leashHolder = null;
        if (dropItem && !level().isClientSide()) spawnAtLocation(new ItemStack(Items.LEAD));
    }

    // --- home restriction ---
    public void restrictTo(BlockPos center, int radius) { restrictCenter = center; restrictRadius = radius; }
    public float getRestrictRadius() { return restrictRadius; }
    public boolean hasRestriction() { return restrictRadius != -1.0F; }
    public void clearRestriction() { restrictRadius = -1.0F; }

    @Override
    protected void serverAiStep() {
        if (noAi) return;
        // Only navigation and look control tick here, whereas the game's Mob also runs sensing,
        // goals, move control and jump control.
        navigation.tick();
        lookControl.tick();
    }
}
