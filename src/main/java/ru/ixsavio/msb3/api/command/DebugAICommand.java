/*
 * Defines the debug_ai command, which prints usage when given no arguments. With "show_path
 * <true/false>" it stores the flag in the DebugParamsContext obtained for the sender through
 * PlayerContext, then confirms the change in chat. A puppeteer subcommand is attached as well.
 * Instances are built and registered only through register().
 */
package ru.ixsavio.msb3.api.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.MinecraftServer;
import net.minestom.server.command.CommandSender;
import net.minestom.server.command.builder.Command;
import net.minestom.server.command.builder.CommandContext;
import net.minestom.server.command.builder.arguments.ArgumentBoolean;
import net.minestom.server.command.builder.arguments.ArgumentType;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.DebugParamsContext;

public class DebugAICommand extends Command {

    private final ArgumentBoolean argShowPathValue = ArgumentType.Boolean("show");

    public DebugAICommand() {
        super("debug_ai");
        setDefaultExecutor(this::defaultExecutor);
        // This syntax matches only when the literal show_path comes before the boolean value.
        addSyntax(this::executeShowPath, ArgumentType.Literal("show_path"), argShowPathValue);
        addSubcommand(new PuppeteerSubcommand());
    }

    public static void register() {
        MinecraftServer.getCommandManager().register(new DebugAICommand());
    }

    private void defaultExecutor(CommandSender sender, CommandContext ctx) {
        var player = (Player) sender;
        player.sendMessage("Debug Render commands:");
        player.sendMessage("/debug_ai show_path <true/false> - Change debug renderer for path finder");
    }

    private void executeShowPath(CommandSender sender, CommandContext ctx) {
        // The cast limits this syntax to MsbPlayer senders; any other sender makes it throw
        // ClassCastException.
        var player = (MsbPlayer) sender;
        var show = ctx.get(argShowPathValue);

        // The flag is written to the context obtained for this sender only, and the chat reply
        // below just reports the value that was stored.
        PlayerContext.of(player, DebugParamsContext.class).setShowDebugRendererAiPathFinder(show);

        if (show) {
            player.sendMessage(Component.text("Enabled debug renderer for path finder", NamedTextColor.YELLOW));
        } else {
            player.sendMessage(Component.text("Disabled debug renderer for path finder", NamedTextColor.YELLOW));
        }
    }
}
