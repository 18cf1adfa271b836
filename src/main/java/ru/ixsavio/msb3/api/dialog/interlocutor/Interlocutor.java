/*
 * Describes a speaker by a name and two avatars, and gives default ways to show that speaker to a
 * player. A monologue is built from the name and a theme whose avatar comes from getMonologAvatar.
 * A dialog either opens fresh or replaces the content of the receiver's current dialogue window.
 */
package ru.ixsavio.msb3.api.dialog.interlocutor;

import lombok.val;

import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.dialog.Dialog;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueRenderer;
import ru.ixsavio.msb3.api.ui.monologue.Monologue;
import ru.ixsavio.msb3.api.ui.monologue.MonologueTheme;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;

public interface Interlocutor {

    String getInterlocutorName();
    GlyphImage getDialogAvatar();
    GlyphImage getMonologAvatar();

    default MonologueTheme getMonologueTheme(){
        return MonologueTheme.builder().setAvatar(getMonologAvatar()).build();
    }

    default void sendMonolog(Player receiver, String message){
        sendMonolog(receiver, message, getMonologueTheme());
    }

    default void sendMonolog(Player receiver, String message, MonologueTheme theme){
        Monologue.create(receiver, getInterlocutorName(), message).show(theme);
    }

    default void sendDialog(Player receiver, Dialog dialog){
        sendDialog(receiver, dialog, false);
    }

    /**
     * When inDialogueWindowNow is true the receiver must already have a renderer, or orElseThrow
     * throws; after the switch, rerender redraws the window with the new dialog.
     */
    default void sendDialog(Player receiver, Dialog dialog, boolean inDialogueWindowNow){
        if(inDialogueWindowNow){
            // Reuse the dialogue window that is already open for the receiver
            val renderer = DialogueRenderer.getRenderer(receiver).orElseThrow();
            dialog.switchDialog(receiver, renderer, this);
            renderer.rerender();
        }else {
            dialog.open(receiver, this);
        }
    }
}
