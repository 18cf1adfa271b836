/*
 * Registers a /debug_quest chat command that lets a player inspect and force-change their own
 * quest state. Each subcommand casts the sender to Player and looks up that player's
 * PlayerQuestContext through PlayerContext.of. It then either prints the collections or state the
 * service returns, or calls a mutating method whose boolean result sendResult turns into a reply.
 * The command is reachable only after register() has been called; apart from the shared quest-id
 * argument, no state is kept between calls.
 */
package ru.ixsavio.msb3.api.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.MinecraftServer;
import net.minestom.server.command.CommandSender;
import net.minestom.server.command.builder.Command;
import net.minestom.server.command.builder.CommandContext;
import net.minestom.server.command.builder.arguments.ArgumentString;
import net.minestom.server.command.builder.arguments.ArgumentType;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.PlayerQuestContext;

public class DebugQuestCommand extends Command {

    /**
     * One argument instance is shared by the details, complete, cancel and fail syntaxes, so
     * ctx.get(argQuestId) in each handler reads whatever word followed that syntax's literal.
     */
    private final ArgumentString argQuestId = new ArgumentString("Quest ID");

    public DebugQuestCommand() {
        super("debug_quest");

        // Runs when no syntax matches, for example a bare /debug_quest, and prints the usage list.
        this.setDefaultExecutor(this::defaultHandler);
        this.addSyntax(this::listAllReceivedQuests, ArgumentType.Literal("list"));
        this.addSyntax(this::listAllCompletedQuests, ArgumentType.Literal("completed"));
        // Syntaxes are a literal keyword followed by the quest id, so "/debug_quest details abc"
        // passes "abc" as the id.
        this.addSyntax(this::viewQuestDetails, ArgumentType.Literal("details"), argQuestId);
        this.addSyntax(this::completeQuest, ArgumentType.Literal("complete"), argQuestId);
        this.addSyntax(this::cancelQuest, ArgumentType.Literal("cancel"), argQuestId);
        this.addSyntax(this::failQuest, ArgumentType.Literal("fail"), argQuestId);
    }

    /**
     * Builds a fresh command instance each call, so calling it twice would try to register the
     * name twice.
     */
    public static void register() {
        MinecraftServer.getCommandManager().register(new DebugQuestCommand());
    }

    private void defaultHandler(CommandSender sender, CommandContext ctx) {
        // Every handler depends on this cast, so only players can use the command; any other
        // sender type throws ClassCastException here.
        Player player = (Player) sender;
        player.sendMessage("Debug Quest commands:");
        player.sendMessage("/debug_quest list - List all received quests");
        player.sendMessage("/debug_quest completed - List all completed, cancelled and failed quests");
        player.sendMessage("/debug_quest details <questId> - View quest details");
        player.sendMessage("/debug_quest complete <questId> - Force complete quest");
        player.sendMessage("/debug_quest cancel <questId> - Force cancel quest");
        player.sendMessage("/debug_quest fail <questId> - Force fail quest");
    }

    private void listAllReceivedQuests(CommandSender sender, CommandContext ctx) {
        Player player = (Player) sender;
        PlayerQuestContext service = PlayerContext.of(player, PlayerQuestContext.class);

        var quests = service.getReceivedQuests();
        // The count comes from size() and the listing from the collection's own toString, so the
        // display format depends on the collection type the service returns.
        var output = Component.text().append(Component.text("Received quests(%s): %s".formatted(quests.size(), quests)));
        player.sendMessage(output.build());
    }

    private void listAllCompletedQuests(CommandSender sender, CommandContext ctx) {
        Player player = (Player) sender;
        PlayerQuestContext service = PlayerContext.of(player, PlayerQuestContext.class);

        // Sends three separate messages, one each for completed, cancelled and failed quests, and
        // empty groups are still reported with a count of 0.
        var completed = service.getCompletedQuests();
        var outputCompleted = Component.text().append(Component.text("Completed quests(%s): %s".formatted(completed.size(), completed)));
        player.sendMessage(outputCompleted.build());

        var cancelled = service.getCancelledQuests();
        var outputCancelled = Component.text().append(Component.text("Cancelled quests(%s): %s".formatted(cancelled.size(), cancelled)));
        player.sendMessage(outputCancelled.build());

        var failed = service.getFailedQuests();
        var outputFailed = Component.text().append(Component.text("Failed quests(%s): %s".formatted(failed.size(), failed)));
        player.sendMessage(outputFailed.build());
    }

    private void viewQuestDetails(CommandSender sender, CommandContext ctx) {
        Player player = (Player) sender;
        PlayerQuestContext service = PlayerContext.of(player, PlayerQuestContext.class);
        String questId = ctx.get(argQuestId);

        // Prints whatever the state object's string form is; an unknown id is passed straight to
        // the service, which decides what to return for it.
        player.sendMessage(Component.text("Quest %s: %s".formatted(questId, service.getQuestState(questId))));
    }

    private void completeQuest(CommandSender sender, CommandContext ctx) {
        Player player = (Player) sender;
        PlayerQuestContext service = PlayerContext.of(player, PlayerQuestContext.class);
        String questId = ctx.get(argQuestId);

        sendResult(player, questId, service.completeQuest(questId), "completed");
    }

    private void cancelQuest(CommandSender sender, CommandContext ctx) {
        Player player = (Player) sender;
        PlayerQuestContext service = PlayerContext.of(player, PlayerQuestContext.class);
        String questId = ctx.get(argQuestId);

        sendResult(player, questId, service.cancelQuest(questId), "cancelled");
    }

    private void failQuest(CommandSender sender, CommandContext ctx) {
        Player player = (Player) sender;
        PlayerQuestContext service = PlayerContext.of(player, PlayerQuestContext.class);
        String questId = ctx.get(argQuestId);

        sendResult(player, questId, service.failQuest(questId), "failed");
    }

    private void sendResult(Player player, String questId, boolean done, String state) {
        // The true branch fills in the past-tense word from the caller, giving replies such as
        // "Quest abc cancelled"; a false result is always reported in red as "not received",
        // whichever action failed.
        if (done) player.sendMessage(Component.text("Quest %s %s".formatted(questId, state)));
        else player.sendMessage(Component.text("Quest %s is not received".formatted(questId), NamedTextColor.RED));
    }
}
