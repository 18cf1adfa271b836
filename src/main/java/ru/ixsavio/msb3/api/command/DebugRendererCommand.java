/*
 * Provides /debug_render show|hide <layer>, which adds or removes a named debug render layer on
 * the sending MsbPlayer and confirms the change in chat. With no arguments it prints usage
 * instead. The layer name is passed to the player exactly as typed, so whatever string is entered
 * becomes the layer key.
 */
package ru.ixsavio.msb3.api.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.MinecraftServer;
import net.minestom.server.command.CommandSender;
import net.minestom.server.command.builder.Command;
import net.minestom.server.command.builder.CommandContext;
import net.minestom.server.command.builder.arguments.ArgumentEnum;
import net.minestom.server.command.builder.arguments.ArgumentString;
import net.minestom.server.command.builder.arguments.ArgumentType;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.player.MsbPlayer;

public class DebugRendererCommand extends Command {

    /**
     * LOWER_CASED means the option is typed as show or hide.
     */
    private final ArgumentEnum<Option> argOption = ArgumentType.Enum("option", Option.class).setFormat(ArgumentEnum.Format.LOWER_CASED);
    private final ArgumentString argLayerName = ArgumentType.String("layer");

    public DebugRendererCommand() {
        super("debug_render");
        setDefaultExecutor(this::defaultExecutor);
        // Replies when the first word is neither show nor hide.
        argOption.setCallback((sender, ex) -> sender.sendMessage(Component.text("Invalid option", NamedTextColor.RED)));
        // Both arguments belong to one syntax, so execute runs only once an option and a layer
        // name have both been parsed.
        addSyntax(this::execute, argOption, argLayerName);
    }

    public static void register() {
        MinecraftServer.getCommandManager().register(new DebugRendererCommand());
    }

    private void defaultExecutor(CommandSender sender, CommandContext ctx) {
        var player = (Player) sender;
        player.sendMessage("Debug Render commands:");
        player.sendMessage("/debug_render show <layer> - Show debug layer");
        player.sendMessage("/debug_render hide <layer> - Hide debug layer");
    }

    private void execute(CommandSender sender, CommandContext ctx) {
        // The cast limits the command to MsbPlayer senders, whose own layer set is the one
        // changed.
        var player = (MsbPlayer) sender;
        var option = ctx.get(argOption);
        var layerName = ctx.get(argLayerName);

        if (option == Option.SHOW) {
            player.addDebugRenderLayer(layerName);
            player.sendMessage(Component.text("Debug layer '%s' was showed for you".formatted(layerName), NamedTextColor.YELLOW));
        } else {
            player.removeDebugRenderLayer(layerName);
            player.sendMessage(Component.text("Debug layer '%s' was hidden for you".formatted(layerName), NamedTextColor.YELLOW));
        }
    }

    public enum Option {
        SHOW, HIDE
    }
}
