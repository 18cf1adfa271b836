package ru.ixsavio.msb3.api.command;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.minestom.server.MinecraftServer;
import net.minestom.server.command.builder.Command;
import net.minestom.server.command.builder.arguments.ArgumentEnum;
import net.minestom.server.command.builder.arguments.ArgumentType;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.GameMode;
import net.minestom.server.entity.Player;
import net.minestom.server.utils.location.RelativeVec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.ixsavio.msb3.api.util.Env;

@UtilityClass
public class DebugCommands {
    private static final Logger log = LogManager.getLogger(DebugCommands.class);

    public void init() {
        boolean enabled = Env.bool("MSB3_DEBUG").orElse(false);
        if (!enabled) {
            return;
        }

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
        var counter = new AtomicInteger(0);
        command.setDefaultExecutor((sender, ctx) -> {
            Player player = (Player) sender;
            Pos pos = player.getPosition();

            DecimalFormat decimal = new DecimalFormat("#.00");
            String result = "new Pos(%s, %s, %s, %sf, %sf)".formatted(
                    decimal.format(pos.x()).replace(",", "."),
                    decimal.format(pos.y()).replace(",", "."),
                    decimal.format(pos.z()).replace(",", "."),
                    decimal.format(pos.yaw()).replace(",", "."),
                    decimal.format(pos.pitch()).replace(",", ".")
            );

            NamedTextColor color = (counter.getAndIncrement() & 1) == 1 ? NamedTextColor.YELLOW : NamedTextColor.GOLD;
            TextComponent component = Component.text(result, color, TextDecoration.UNDERLINED)
                    .clickEvent(ClickEvent.clickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, result));
            player.sendMessage(Component.text(counter.get() + ") Pos: ").append(component));
            log.info("Pos: {}", result);
        });
        MinecraftServer.getCommandManager().register(command);
    }

    @SuppressWarnings({ "PatternValidation", "UnstableApiUsage" })
    private void registerTeleportCommand() {
        Command command = new Command("tp");
        command.setDefaultExecutor((source, context) -> {
            source.sendMessage(Component.text("Использование: /tp x y z"));
        });

        var posArg = ArgumentType.RelativeBlockPosition("pos");

        command.addSyntax((sender, ctx) -> {
            Player player = (Player) sender;
            RelativeVec relativeVec = ctx.get("pos");
            Pos position = player.getPosition().withCoord(relativeVec.fromSender(player));

            player.teleport(position);

            player.sendMessage(Component.text("Выбили телепортирован на " + position));
        }, posArg);

        MinecraftServer.getCommandManager().register(command);
    }

    private void registerGameModeCommand() {
        Command command = new Command("gm", "gamemode");
        ArgumentEnum<GameMode> gamemode = ArgumentType.Enum("gamemode", GameMode.class)
                .setFormat(ArgumentEnum.Format.LOWER_CASED);

        gamemode.setCallback((sender, exception) -> sender.sendMessage(Component.text("Invalid gamemode ", NamedTextColor.RED).append(
                Component.text(exception.getInput(), NamedTextColor.WHITE))
                .append(Component.text("!"))
        ));

        command.setDefaultExecutor((sender, context) -> {
            String commandName = context.getCommandName();
            sender.sendMessage(Component.text("Использование: /" + commandName + " <gamemode>", NamedTextColor.RED));
        });

        command.addSyntax((sender, context) -> {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(Component.text("Please run this command in-game.", NamedTextColor.RED));
                return;
            }

            GameMode mode = context.get(gamemode);
            p.setGameMode(mode);

            String gamemodeString = "gameMode." + mode.name().toLowerCase(Locale.ROOT);
            Component gamemodeComponent = Component.translatable(gamemodeString);
            sender.sendMessage(Component.translatable("commands.gamemode.success.self", gamemodeComponent));
        }, gamemode);

        MinecraftServer.getCommandManager().register(command);
    }
}
