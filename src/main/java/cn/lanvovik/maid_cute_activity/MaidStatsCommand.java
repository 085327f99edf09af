/*
 * Registers a /set command tree that acts on the maid the command source is looking at. The heart,
 * sleep and food branches take an integer that Brigadier limits to 0-100 and go to setStat. The
 * train on and off branches go to trainCommand. Both handlers find the target with a 5-block ray
 * from the source's eyes, check that the maid is alive and that the source may control it, and
 * report through a failure or success message. They return 1 on success and 0 otherwise, and hand
 * the actual change to MaidStatsHandler or TrainHandler.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /set heart|sleep|food [value]
 * Sets the attribute value of the tamed maid the player is looking at to value (0-100).
 * /set train on|off
 * Turns train mode on or off for the maid the player is looking at.
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class MaidStatsCommand {
    private MaidStatsCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The root has no requires() gate, so any source can run it. Permission is checked per
        // target in canControl.
        dispatcher.register(Commands.literal("set")
            .then(Commands.literal("heart")
                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                    .executes(ctx -> setStat(ctx, "heart", IntegerArgumentType.getInteger(ctx, "value")))))
            .then(Commands.literal("sleep")
                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                    .executes(ctx -> setStat(ctx, "sleep", IntegerArgumentType.getInteger(ctx, "value")))))
            .then(Commands.literal("food")
                .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                    .executes(ctx -> setStat(ctx, "food", IntegerArgumentType.getInteger(ctx, "value")))))
            .then(Commands.literal("train")
                .then(Commands.literal("on")
                    .executes(ctx -> trainCommand(ctx, true)))
                .then(Commands.literal("off")
                    .executes(ctx -> trainCommand(ctx, false))))
        );
    }

    /**
     * Checks run in order (is a maid, tamed, alive, controllable), and the first failure sends its
     * message and returns 0.
     */
    private static int setStat(CommandContext<CommandSourceStack> ctx, String stat, int value) {
        CommandSourceStack source = ctx.getSource();
        Entity lookedEntity = getLookedEntity(source);

        if (!(lookedEntity instanceof EntityMaid maid)) {
            source.sendFailure(Component.literal("You must be looking at a tamed maid"));
            return 0;
        }
        if (!maid.isTame()) {
            source.sendFailure(Component.literal("The maid is not tamed"));
            return 0;
        }
        if (!maid.isAlive()) {
            source.sendFailure(Component.literal("The maid is dead"));
            return 0;
        }
        if (!canControl(source, maid)) {
            source.sendFailure(Component.literal("You are not the owner of this maid"));
            return 0;
        }

        // The command tree only ever passes these three literal names.
        switch (stat) {
            case "heart"   -> MaidStatsHandler.setHeart(maid, value);
            case "sleep"   -> MaidStatsHandler.setSleep(maid, value);
            case "food"    -> MaidStatsHandler.setFood(maid, value);
        }

        source.sendSuccess(() -> Component.literal(
            "Set " + stat + " to " + value + " for " + maid.getDisplayName().getString()), true);
        return 1;
    }

    /**
     * Unlike setStat, this does not require the maid to be tamed. enableTrain returns null on
     * success or an error text to show. disableTrain returns false when the maid is not in a
     * train.
     */
    private static int trainCommand(CommandContext<CommandSourceStack> ctx, boolean enable) {
        CommandSourceStack source = ctx.getSource();
        Entity lookedEntity = getLookedEntity(source);

        if (!(lookedEntity instanceof EntityMaid maid)) {
            source.sendFailure(Component.literal("You must be looking at a maid"));
            return 0;
        }
        if (!maid.isAlive()) {
            source.sendFailure(Component.literal("The maid is dead"));
            return 0;
        }
        if (!canControl(source, maid)) {
            source.sendFailure(Component.literal("You are not the owner of this maid"));
            return 0;
        }

        if (enable) {
            String error = TrainHandler.enableTrain(maid);
            if (error != null) {
                source.sendFailure(Component.literal(error));
                return 0;
            }
            source.sendSuccess(() -> Component.literal(
                "Train mode ON: " + maid.getDisplayName().getString() +
                " is now the head of a train, absorbing nearby maids within 6 blocks."), true);
            return 1;
        } else {
            boolean success = TrainHandler.disableTrain(maid);
            if (!success) {
                source.sendFailure(Component.literal("The maid is not in a train"));
                return 0;
            }
            source.sendSuccess(() -> Component.literal(
                "Train mode OFF: the train is dissolved and all maids are restored."), true);
            return 1;
        }
    }

    /**
     * Level-2 permission overrides ownership, and a maid with no owner UUID can be controlled by
     * anyone. In every other case the source entity must be a living entity that owns the maid.
     * For example, a player without permission can set an unowned maid but not another player's
     * maid.
     */
    private static boolean canControl(CommandSourceStack source, EntityMaid maid) {
        return source.hasPermission(2) || maid.getOwnerUUID() == null
            || (source.getEntity() instanceof LivingEntity entity && maid.isOwnedBy(entity));
    }

    private static Entity getLookedEntity(CommandSourceStack source) {
        // Sources without an entity, such as the server console, get null, which the callers
        // report as not looking at a maid.
        if (source.getEntity() == null) return null;
        // Use the command source entity's look direction
        Entity looker = source.getEntity();
        Vec3 eyePos = looker.getEyePosition(1F);
        Vec3 lookVec = looker.getViewVector(1F);
        // The view vector is a unit vector, so this point lies 5 blocks along the gaze. For
        // example, eyes at (0, 65, 0) looking along +x give (5, 65, 0).
        Vec3 reachEnd = eyePos.add(lookVec.x * 5.0D, lookVec.y * 5.0D, lookVec.z * 5.0D);
        // The box covers the segment grown by 1 block on every side, so maids just off the ray are
        // gathered as candidates.
        AABB searchBox = new AABB(eyePos, reachEnd).inflate(1.0D);

        // Only EntityMaid instances are tested, so other entities on the line are skipped rather
        // than blocking it. Each candidate's hitbox is widened by 0.3 before the segment test.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(source.getLevel(), looker, eyePos, reachEnd, searchBox, e -> e instanceof EntityMaid, 0.3F);
        return hit != null ? hit.getEntity() : null;
    }
}
