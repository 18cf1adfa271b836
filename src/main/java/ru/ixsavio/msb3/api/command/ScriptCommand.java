/*
 * Implements /script for the sender's scripts. start builds an instance from ScriptRegistry by id
 * and hands it to the player's ScriptService with empty params, while stop finds an already
 * running script by id in that service and stops it. active and registered print id lists. The
 * registry decides what can be started, and the per-player ScriptService holds what is running.
 * Listed ids are clickable and copy themselves to the clipboard.
 */
package ru.ixsavio.msb3.api.command;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.minestom.server.MinecraftServer;
import net.minestom.server.command.CommandSender;
import net.minestom.server.command.builder.Command;
import net.minestom.server.command.builder.CommandContext;
import net.minestom.server.command.builder.arguments.ArgumentString;
import net.minestom.server.command.builder.arguments.ArgumentType;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.script.ContinuousScript;
import ru.ixsavio.msb3.api.script.ScriptRegistry;
import ru.ixsavio.msb3.api.script.ScriptService;
import ru.ixsavio.msb3.api.util.Params;

public class ScriptCommand extends Command {

    /**
     * Shared by the start and stop syntaxes, each of which puts its own literal in front of it.
     */
    private final ArgumentString argScriptId = ArgumentType.String("scriptId");

    public ScriptCommand() {
        super("script");
        setDefaultExecutor(this::defaultExecutor);
        addSyntax(this::executeStartScript, ArgumentType.Literal("start"), argScriptId);
        addSyntax(this::executeStopScript, ArgumentType.Literal("stop"), argScriptId);
        addSyntax(this::executeListActiveScripts, ArgumentType.Literal("active"));
        addSyntax(this::executeListRegisteredScripts, ArgumentType.Literal("registered"));
    }

    public static void register() {
        MinecraftServer.getCommandManager().register(new ScriptCommand());
    }

    private void defaultExecutor(CommandSender sender, CommandContext ctx) {
        var player = (Player) sender;
        player.sendMessage("Script commands:");
        player.sendMessage("/script start <scriptId> - Start script");
        player.sendMessage("/script stop <scriptId> - Stop script");
        player.sendMessage("/script active - List active scripts");
        player.sendMessage("/script registered - List registered scripts");
    }

    private void executeStartScript(CommandSender sender, CommandContext ctx) {
        var player = (Player) sender;
        var scriptService = ScriptService.ofPlayer(player);
        var scriptId = ctx.get(argScriptId);
        var script = ScriptRegistry.findAndCreateScript(scriptId);

        // An empty Optional means the id is unknown to the registry, and nothing is started.
        if (script.isEmpty()) {
            player.sendMessage(Component.text("Script '%s' is not registered".formatted(scriptId), NamedTextColor.RED));
            return;
        }

        player.sendMessage(Component.text("Staring script '%s'(%s)...".formatted(scriptId, script.get().getClass().getSimpleName()), NamedTextColor.YELLOW));
        // Params.EMPTY is passed because this command offers no way to supply script parameters.
        scriptService.start(script.get(), Params.EMPTY);
    }

    private void executeStopScript(CommandSender sender, CommandContext ctx) {
        var player = (Player) sender;
        var scriptService = ScriptService.ofPlayer(player);
        var scriptId = ctx.get(argScriptId);
        // Searches only the scripts this player's service holds, so an id that is registered but
        // not running is reported as not found.
        var script = scriptService.findScript(scriptId);

        if (script.isEmpty()) {
            player.sendMessage(Component.text("Active script '%s' not found".formatted(scriptId), NamedTextColor.RED));
            return;
        }

        player.sendMessage(Component.text("Stopping continuous script '%s'(%s)...".formatted(scriptId, script.get().getClass().getSimpleName()), NamedTextColor.YELLOW));
        // The instance held by the service is the one stopped, not a new one from the registry.
        scriptService.stop(script.get());
    }

    private void executeListActiveScripts(CommandSender sender, CommandContext ctx) {
        var player = (Player) sender;
        var scriptService = ScriptService.ofPlayer(player);
        // Maps each active ContinuousScript to its id so one formatter serves both lists, and the
        // count shown is the size of that id list.
        var scripts = scriptService.getActiveScripts().stream().map(ContinuousScript::getId).toList();
        player.sendMessage(Component.text("Active continuous scripts(%s): ".formatted(scripts.size())).append(listScriptIds(scripts)));
    }

    private void executeListRegisteredScripts(CommandSender sender, CommandContext ctx) {
        var player = (Player) sender;
        // The registry already returns id strings, so no mapping is needed before formatting.
        var scripts = ScriptRegistry.listRegisteredScripts();
        player.sendMessage(Component.text("Registered scripts(%s): ".formatted(scripts.size())).append(listScriptIds(scripts)));
    }

    /**
     * Joins the ids with ", " as gold text, where hovering shows a hint plus the script's full
     * class name and clicking copies the id.
     */
    private Component listScriptIds(Collection<String> scriptIds) {
        return Component.join(JoinConfiguration.builder().separator(Component.text(", ")).build(), scriptIds.stream()
                .map(id -> Component.text(id, NamedTextColor.GOLD)
                        .hoverEvent(HoverEvent.showText(Component.text()
                                .append(Component.text("Click to copy", Style.style().color(NamedTextColor.YELLOW).decoration(TextDecoration.UNDERLINED, true).build()))
                                .appendNewline()
                                .appendNewline()
                                .append(Component.text(ScriptRegistry.findAndCreateScript(id).orElseThrow().getClass().getName()))
                                .build()))
                        .clickEvent(ClickEvent.clickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, id)))
                .toList());
    }
}
