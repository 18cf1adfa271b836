/*
 * Implements a "puppeteer" command whose literal subcommands control one puppet skeleton kept in a
 * single field. create spawns the puppet at the sender, and remove despawns it. come_here and
 * just_come_here give its AI a movement target at the sender's position, one with path finding and
 * one without. teleport moves the puppet, and jump asks a ground follower to jump. Every
 * subcommand except create first goes through isNotCreated, which also clears the field when the
 * puppet has died or been removed elsewhere. The field is shared by every sender of the command.
 */
package ru.ixsavio.msb3.api.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.command.CommandSender;
import net.minestom.server.command.builder.Command;
import net.minestom.server.command.builder.CommandContext;
import net.minestom.server.command.builder.arguments.ArgumentType;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.Player;

import org.jetbrains.annotations.NotNull;

import ru.ixsavio.msb3.api.ai.movement.follower.GroundMovementFollower;
import ru.ixsavio.msb3.api.ai.movement.target.MovementTarget;
import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.entity.EntityAI;

public class PuppeteerSubcommand extends Command {

    /**
     * The single puppet for all senders; it is null before create, after remove, or once
     * isNotCreated finds it dead or removed.
     */
    private EntityAI entity;

    public PuppeteerSubcommand() {
        super("puppeteer");

        // Runs when "puppeteer" is typed with no literal after it.
        setDefaultExecutor(this::defaultExecutor);
        addSyntax(this::createEntity, ArgumentType.Literal("create"));
        addSyntax(this::removeEntity, ArgumentType.Literal("remove"));
        addSyntax(this::comeHere, ArgumentType.Literal("come_here"));
        addSyntax(this::justComeHere, ArgumentType.Literal("just_come_here"));
        addSyntax(this::teleport, ArgumentType.Literal("teleport"));
        addSyntax(this::jump, ArgumentType.Literal("jump"));
    }

    private void defaultExecutor(@NotNull CommandSender sender, @NotNull CommandContext ctx) {
        final var player = (Player) sender;
        player.sendMessage("Puppeteer commands:");
    }

    private void createEntity(@NotNull CommandSender sender, @NotNull CommandContext ctx) {
        // A second create is refused rather than overwriting the field, which would lose the
        // reference to the puppet already in the world.
        if (this.entity != null) {
            sender.sendMessage(Component.text("Entity is already created!", NamedTextColor.RED));
            return;
        }

        final var player = (Player) sender;
        final var e = new EntityAI(EntityType.SKELETON);
        e.setCustomName(Component.text("Puppet"));
        // Spawns at the sender's instance and exact position, facing included.
        e.setInstance(player.getInstance(), player.getPosition());

        this.entity = e;
        sender.sendMessage(Component.text("Puppeteer created!", NamedTextColor.YELLOW));
    }

    private void removeEntity(@NotNull CommandSender sender, @NotNull CommandContext ctx) {
        if (isNotCreated(sender)) return;

        this.entity.remove();
        // Clearing the reference lets a later create spawn a fresh puppet.
        this.entity = null;
        sender.sendMessage(Component.text("Entity removed!"));
    }

    private void comeHere(@NotNull CommandSender sender, @NotNull CommandContext ctx) {
        if (isNotCreated(sender)) return;

        final var player = (Player) sender;
        sender.sendMessage(Component.text("Set entity path target."));
        // The path-finding target reports its result only to the player who issued the command,
        // unlike just_come_here, which broadcasts a debug message.
        this.entity.getAi().setMovementTarget(MovementTarget.withPathFinder(
                this.entity,
                player.getPosition(),
                result -> player.sendMessage(Component.text("Entity path target result: " + result, NamedTextColor.YELLOW))
        ));
    }

    private void justComeHere(@NotNull CommandSender sender, @NotNull CommandContext ctx) {
        if (isNotCreated(sender)) return;

        final var player = (Player) sender;
        sender.sendMessage(Component.text("Set entity path target without PathFinder."));
        // The target is the player's position at the moment of the command, so the puppet does not
        // keep following a player who moves afterwards.
        this.entity.getAi().setMovementTarget(MovementTarget.justMoveTo(
                this.entity,
                player.getPosition(),
                result -> DebugMessage.broadcast("Follower target result: " + result)
        ));
    }

    private void teleport(@NotNull CommandSender sender, @NotNull CommandContext ctx) {
        if (isNotCreated(sender)) return;

        final var player = (Player) sender;
        // The confirmation is sent only after the teleport future completes.
        this.entity.teleport(player.getPosition()).thenRun(
                () -> sender.sendMessage(Component.text("Teleported.", NamedTextColor.YELLOW))
        );
    }

    private void jump(@NotNull CommandSender sender, @NotNull CommandContext ctx) {
        if (isNotCreated(sender)) return;

        // Only a GroundMovementFollower can jump; with any other follower the command does nothing
        // and sends no reply.
        if (this.entity.getAi().getMovementFollower() instanceof GroundMovementFollower follower) {
            follower.jump();
            sender.sendMessage(Component.text("Jumped.", NamedTextColor.YELLOW));
        }
    }

    /**
     * Returns true when no usable puppet exists and sends the error itself, so callers simply
     * return. A puppet that died or was removed elsewhere is removed again and the field is
     * cleared, so the next create succeeds.
     */
    private boolean isNotCreated(@NotNull CommandSender sender) {
        boolean failed = false;

        if (this.entity == null) {
            failed = true;
        } else if (this.entity.isDead() || this.entity.isRemoved()) {
            this.entity.remove();
            this.entity = null;
            failed = true;
        }

        if (failed) sender.sendMessage(Component.text("Entity is not created!", NamedTextColor.RED));
        return failed;
    }
}
