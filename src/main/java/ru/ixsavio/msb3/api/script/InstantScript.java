/*
 * Base for scripts that get their id at construction and leave start to subclasses; Lombok's
 * getter on the id field fulfils getId from Script.
 */
package ru.ixsavio.msb3.api.script;

import lombok.Getter;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.util.Params;

public abstract class InstantScript implements Script {

    @Getter
    private final String id;

    public InstantScript(String id) {
        this.id = id;
    }

    @Override
    public abstract void start(MsbPlayer player, Params parameters);
}
