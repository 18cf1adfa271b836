/*
 * Mutable interlocutor whose name and avatars are plain fields. The all-arguments constructor sets
 * them in the order name, dialog avatar, monologue avatar, generated setters can change them, and
 * the getters return them unchanged.
 */
package ru.ixsavio.msb3.api.dialog.interlocutor;

import lombok.AllArgsConstructor;
import lombok.Setter;

import ru.ixsavio.msb3.resource.glyph.GlyphImage;

@Setter
@AllArgsConstructor
public class SimpleInterlocutor implements Interlocutor {

    private String name;
    private GlyphImage dialogAvatar;
    private GlyphImage monologAvatar;

    @Override
    public String getInterlocutorName() {
        return name;
    }

    @Override
    public GlyphImage getDialogAvatar() {
        return dialogAvatar;
    }

    @Override
    public GlyphImage getMonologAvatar() {
        return monologAvatar;
    }
}
