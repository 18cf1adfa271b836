/*
 * Registers developer-only commands, but only when the MSB3_DEBUG environment flag is true. Three
 * are built inline here: pos, tp and gm/gamemode. The debug_render, debug_ai, script and quest
 * commands are registered by their own classes. init is the entry point, and each register method
 * here builds a Command, attaches its executors and hands it to the server's command manager.
 */
package ru.ixsavio.msb3.api.command;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.minestom.server.MinecraftServer;
import net.minestom.server.command.builder.Command;
import net.minestom.server.command.builder.arguments.ArgumentEnum;
import net.minestom.server.command.builder.arguments.ArgumentType;
import net.minestom.server.entity.GameMode;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.util.Env;

@UtilityClass
@Log4j2
public class DebugCommands {

    public static void init() {
        // An empty result from Env.bool counts as false, so no command is registered and nothing
        // is logged.
        if (!Env.bool("MSB3_DEBUG").orElse(false)) return;

        registerPosCommand();
        registerTeleportCommand();
        registerGameModeCommand();
        DebugRendererCommand.register();
        DebugAICommand.register();
        ScriptCommand.register();
        DebugQuestCommand.register();

        log.info("Registered debug commands");
    }

    private void registerPosCommand() {
        var command = new Command("pos");
        // One counter per registration, shared by every sender of /pos, so reply numbers run on
        // across all players.
        var counter = new AtomicInteger(0);

        command.setDefaultExecutor((sender, ctx) -> {
            var player = (Player) sender;
            var pos = player.getPosition();
            // The pattern "#.00" always prints two decimals but no leading zero, so 0.5 becomes
            // ".50" and 12.5 becomes "12.50". It uses the default locale, which is why each part
            // below has commas replaced with dots.
            var decimal = new DecimalFormat("#.00");
            // Produces text that pastes as a Pos constructor call, with yaw and pitch as float
            // literals, e.g. new Pos(12.50, 64.00, -3.25, 90.00f, .50f).
            var result = "new Pos(%s, %s, %s, %sf, %sf)".formatted(
                    decimal.format(pos.x()).replace(",", "."),
                    decimal.format(pos.y()).replace(",", "."),
                    decimal.format(pos.z()).replace(",", "."),
                    decimal.format(pos.yaw()).replace(",", "."),
                    decimal.format(pos.pitch()).replace(",", ".")
            );
            // getAndIncrement returns the old value, so the first call sees 0 and gets gold and
            // the second sees 1 and gets yellow, alternating colours on consecutive replies.
            var color = (counter.getAndIncrement() & 1) == 1 ? NamedTextColor.YELLOW : NamedTextColor.GOLD;
            var component = Component.text(result, color, TextDecoration.UNDERLINED).clickEvent(ClickEvent.clickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, result));
            // counter.get() reads the already incremented value, so the first reply is numbered 1.
            player.sendMessage(Component.text(counter.get() + ") Pos: ").append(component));

            log.info("Pos: {}", result);
        });

        MinecraftServer.getCommandManager().register(command);
    }

    private void registerTeleportCommand() {
        var command = new Command("tp");

        command.setDefaultExecutor((source, context) -> source.sendMessage(Component.text("Использование: /tp x y z")));

        var posArg = ArgumentType.RelativeBlockPosition("pos");

        command.addSyntax((sender, ctx) -> {
            var player = (Player) sender;
            var relativeVec = ctx.get(posArg);
            // fromSender resolves relative (~) coordinates against the player, and withCoord
            // replaces only x, y and z, keeping the player's current yaw and pitch.
            var position = player.getPosition().withCoord(relativeVec.fromSender(player));

            player.teleport(position);
            player.sendMessage(Component.text("Выбили телепортирован на " + position));
        }, posArg);

        MinecraftServer.getCommandManager().register(command);
    }

    private void registerGameModeCommand() {
        var command = new Command("gm", "gamemode");
        // LOWER_CASED means players type names such as survival or creative rather than the enum
        // constant names.
        var gamemode = ArgumentType.Enum("gamemode", GameMode.class).setFormat(ArgumentEnum.Format.LOWER_CASED);

        // Runs when the input matches no GameMode, and echoes the rejected text back in white.
        gamemode.setCallback((sender, exception) -> sender.sendMessage(Component.text("Invalid gamemode ", NamedTextColor.RED)
                .append(Component.text(exception.getInput(), NamedTextColor.WHITE))
                .append(Component.text("!"))
        ));

        command.setDefaultExecutor((sender, context) -> {
            var commandName = context.getCommandName();
            sender.sendMessage(Component.text("Использование: /" + commandName + " <gamemode>", NamedTextColor.RED));
        });

        command.addSyntax((sender, context) -> {
            if (sender instanceof Player p) {
                var mode = context.get(gamemode);
                p.setGameMode(mode);

                // Builds a vanilla translation key such as gameMode.creative, so the client
                // renders the mode name in its own language.
                var gamemodeString = "gameMode." + mode.name().toLowerCase(Locale.ROOT);
                var gamemodeComponent = Component.translatable(gamemodeString);
                sender.sendMessage(Component.translatable("commands.gamemode.success.self", gamemodeComponent));
                return;
            }
            // Reached only by senders that are not players, such as the console, because players
            // return above.
            sender.sendMessage(Component.text("Please run this command in-game.", NamedTextColor.RED));
        }, gamemode);

        MinecraftServer.getCommandManager().register(command);
    }
}
