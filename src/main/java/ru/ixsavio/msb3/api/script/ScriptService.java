/*
 * Starts scripts, stops continuous ones and looks up those still running; ofPlayer supplies the
 * implementation by resolving the player's PlayerScriptContext through PlayerContext.
 */
package ru.ixsavio.msb3.api.script;

import java.util.Collection;
import java.util.Optional;

import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.PlayerScriptContext;
import ru.ixsavio.msb3.api.util.Params;

public interface ScriptService {

    /**
     * Delegates with Params.EMPTY when the caller has no parameters.
     */
    default void start(Script script) {
        start(script, Params.EMPTY);
    }

    void start(Script script, Params parameters);

    void stop(ContinuousScript script);

    Collection<ContinuousScript> getActiveScripts();

    Optional<ContinuousScript> findScript(String id);

    static ScriptService ofPlayer(Player player) {
        return PlayerContext.of(player, PlayerScriptContext.class);
    }
}
