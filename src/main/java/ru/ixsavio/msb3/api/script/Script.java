/*
 * Contract for a script: an id to find it by and a start method acting on a player with
 * parameters.
 */
package ru.ixsavio.msb3.api.script;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.util.Params;

public interface Script {

    String getId();

    void start(MsbPlayer player, Params parameters);
}
