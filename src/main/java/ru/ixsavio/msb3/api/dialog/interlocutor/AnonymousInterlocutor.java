/*
 * Simple interlocutor with a name chosen by the caller and both avatars taken from the "default"
 * dialogue and monologue resources; construction throws if either avatar is missing.
 */
package ru.ixsavio.msb3.api.dialog.interlocutor;

import ru.ixsavio.msb3.api.resource.DialogueResources;
import ru.ixsavio.msb3.api.resource.MonologueResources;

public class AnonymousInterlocutor extends SimpleInterlocutor {

    public AnonymousInterlocutor(String name) {
        super(name,
                DialogueResources.getAvatar("default").orElseThrow(),
                MonologueResources.getAvatar("default").orElseThrow());
    }
}
