/*
 * Per-player script runner behind ScriptService. One-shot scripts are started and forgotten, while
 * continuous scripts are kept by id until stopped or until the context is disposed, when each is
 * ended. start, stop and dispose all lock on this context, and each start or stop reports its
 * outcome to the player as a debug message.
 */
package ru.ixsavio.msb3.api.player.defaults;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.script.ContinuousScript;
import ru.ixsavio.msb3.api.script.Script;
import ru.ixsavio.msb3.api.script.ScriptService;
import ru.ixsavio.msb3.api.util.Params;
import ru.ixsavio.msb3.api.util.UncheckedRunnable;

@Log4j2
public class PlayerScriptContext extends PlayerContext implements ScriptService {

    /**
     * Holds only continuous scripts, keyed by getId, with at most one per id.
     */
    private final Map<String, ContinuousScript> scripts = new ConcurrentHashMap<>();

    public PlayerScriptContext(MsbPlayer player) {
        super(player);
    }

    @Override
    public void init() {

    }

    @Override
    public void dispose() {
        synchronized (this) {
            // Each end call is wrapped on its own before the map is cleared.
            for (var script : scripts.values()) {
                UncheckedRunnable.runIgnoreException(() -> script.end(getPlayer()));
            }

            scripts.clear();
        }
    }

    @Override
    public void start(Script script, Params params) {
        synchronized (this) {
            if (script instanceof ContinuousScript continuousScript) {
                startContinuousScript(continuousScript, params);
            } else {
                startScript(script, params);
            }
        }
    }

    private void startContinuousScript(ContinuousScript script, Params params) {
        var opt = findScript(script.getId());
        // A second start of an id that is already running is refused with a message rather than
        // restarted.
        if (opt.isPresent()) {
            DebugMessage.send(getPlayer(), "Script '%s' already running".formatted(script.getId()));
            return;
        }

        startScript(script, params);
        // startScript catches exceptions, so the script is recorded as running even if its start
        // threw.
        scripts.put(script.getId(), script);
    }

    private void startScript(Script script, Params params) {
        try {
            script.start(getPlayer(), params);
            DebugMessage.send(getPlayer(), "Script '%s' was started!".formatted(script.getId()));
        } catch (Exception ex) {
            DebugMessage.sendError(getPlayer(), "Script '%s' was started with error %s: %s".formatted(script.getId(), ex.getClass().getSimpleName(), ex.getMessage()));
            log.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void stop(ContinuousScript script) {
        synchronized (this) {
            if (!scripts.containsKey(script.getId())) {
                DebugMessage.send(getPlayer(), "Script '%s' not started".formatted(script.getId()));
                return;
            }

            // Removed before end is called, so the entry is gone even if end throws.
            scripts.remove(script.getId());
            try {
                script.end(getPlayer());
                DebugMessage.send(getPlayer(), "Script '%s' stopped".formatted(script.getId()));
            } catch (Exception ex) {
                DebugMessage.sendError(getPlayer(), "Script '%s' stopped with error %s: %s".formatted(script.getId(), ex.getClass().getSimpleName(), ex.getMessage()));
                log.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public Collection<ContinuousScript> getActiveScripts() {
        // A live view of the map's values, so it reflects later starts and stops rather than a
        // snapshot.
        return scripts.values();
    }

    @Override
    public Optional<ContinuousScript> findScript(String id) {
        return Optional.ofNullable(scripts.get(id));
    }
}
