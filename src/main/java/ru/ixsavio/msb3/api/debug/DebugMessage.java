/*
 * Sends debug chat messages to one player or to every online player. Each message starts with a
 * bold yellow [DEBUG] tag, and the error variants add a red "Error: " label. Every method returns
 * at once unless the debug switch is on, so calls can stay in ordinary code paths. Only sendError
 * also plays a sound, and only to that one player.
 */
package ru.ixsavio.msb3.api.debug;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.minestom.server.MinecraftServer;
import net.minestom.server.entity.Player;
import net.minestom.server.sound.SoundEvent;

@UtilityClass
public class DebugMessage {

    public void send(Player player, String message) {
        // Checked first, so no component is built when debugging is off.
        if (!Debug.isEnabled()) return;

        player.sendMessage(Component.text()
                .append(Component.text("[DEBUG] ", TextColor.color(0xffc909), TextDecoration.BOLD))
                .append(Component.text(message, TextColor.color(0xffd297)))
                .build()
        );
    }

    public void sendError(Player player, String errorMessage) {
        if (!Debug.isEnabled()) return;

        // Played only to this player, before the message; broadcastError sends no sound.
        var sound = Sound.sound(SoundEvent.BLOCK_NOTE_BLOCK_BIT, Sound.Source.NEUTRAL, 1f, 0f);
        player.playSound(sound);
        player.sendMessage(Component.text()
                .append(Component.text("[DEBUG] ", TextColor.color(0xffc909), TextDecoration.BOLD))
                .append(Component.text("Error: ", TextColor.color(0xff3f3f)))
                .append(Component.text(errorMessage, TextColor.color(0xff6a6b)))
                .build()
        );
    }

    public void broadcast(String message) {
        if (!Debug.isEnabled()) return;

        // Goes through the players online at this moment; anyone who joins after the loop misses
        // the message.
        for (Player player: MinecraftServer.getConnectionManager().getOnlinePlayers()) {
            player.sendMessage(Component.text()
                    .append(Component.text("[DEBUG] ", TextColor.color(0xffc909), TextDecoration.BOLD))
                    .append(Component.text(message, TextColor.color(0xffd297)))
                    .build()
            );
        }
    }

    public void broadcastError(String errorMessage) {
        if (!Debug.isEnabled()) return;

        for (Player player: MinecraftServer.getConnectionManager().getOnlinePlayers()) {
            player.sendMessage(Component.text()
                    .append(Component.text("[DEBUG] ", TextColor.color(0xffc909), TextDecoration.BOLD))
                    .append(Component.text("Error: ", TextColor.color(0xff3f3f)))
                    .append(Component.text(errorMessage, TextColor.color(0xff6a6b)))
                    .build()
            );
        }
    }
}
