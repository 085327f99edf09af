/*
 * Registers /fight with on and off branches, available only to sources with permission level 2.
 * Each branch first checks the config switch at run time, then requires a source entity, then
 * turns fight mode on or off in LonelinessHandler under that entity's UUID.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /fight on|off 命令。
 *
 * <p>拥有指令权限的玩家可使用此命令开关女仆打架模式。
 * 打架模式开启后，玩家周围64格内所有女仆会彼此攻击。</p>
 *
 * <p>命令格式：</p>
 * <ul>
 *   <li>{@code /fight on} — 开启打架模式</li>
 *   <li>{@code /fight off} — 关闭打架模式</li>
 * </ul>
 *
 * <p>此命令受配置文件 {@code fightCommandEnabled} 控制。</p>
 *
 * @see LonelinessHandler#enableFightMode(UUID)
 * @see LonelinessHandler#disableFightMode(UUID)
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class FightCommand {

    private FightCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The requires filter hides the command from lower-permission sources; the config switch
        // is checked on each run, so toggling it needs no re-registration.
        dispatcher.register(
                Commands.literal("fight")
                        .requires(source -> source.hasPermission(2)) // 需要 OP 权限等级 2
                        .then(Commands.literal("on")
                                .executes(FightCommand::enableFight))
                        .then(Commands.literal("off")
                                .executes(FightCommand::disableFight))
        );
    }

    /**
     * 开启打架模式。
     */
    private static int enableFight(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        // 检查配置是否允许此命令
        if (!ModConfig.CONFIG.fightCommandEnabled.get()) {
            source.sendFailure(Component.literal("Fight command is disabled in config."));
            return 0;
        }

        // A null entity means a console or command-block source; any entity passes, including
        // non-players run through /execute as.
        if (source.getEntity() == null) {
            source.sendFailure(Component.literal("This command can only be run by a player."));
            return 0;
        }

        UUID playerUuid = source.getEntity().getUUID();
        // Fight mode is keyed to the executor's UUID, so each executor switches only their own
        // entry.
        LonelinessHandler.enableFightMode(playerUuid);
        // Returning 1 reports success to Brigadier and 0 reports failure; passing true also
        // broadcasts the feedback to operators.
        source.sendSuccess(() -> Component.literal("Fight mode ON: all maids within 64 blocks will fight each other."), true);
        return 1;
    }

    /**
     * 关闭打架模式。
     */
    private static int disableFight(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        // 检查配置是否允许此命令
        if (!ModConfig.CONFIG.fightCommandEnabled.get()) {
            source.sendFailure(Component.literal("Fight command is disabled in config."));
            return 0;
        }

        if (source.getEntity() == null) {
            source.sendFailure(Component.literal("This command can only be run by a player."));
            return 0;
        }

        UUID playerUuid = source.getEntity().getUUID();
        // Mirrors enableFight and clears the entry for the same UUID.
        LonelinessHandler.disableFightMode(playerUuid);
        source.sendSuccess(() -> Component.literal("Fight mode OFF."), true);
        return 1;
    }
}
