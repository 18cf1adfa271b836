/*
 * A Minestom player that carries per-player context objects and filters which entities it is
 * shown. Contexts are stored by class name in insertion order, and the three lifecycle methods
 * walk them in that order, calling init, firstSpawn or dispose on each. Entity visibility is one
 * predicate built from two sets, the enabled debug render layers and the pluggable viewer rules,
 * and every method that changes either set re-applies it.
 */
package ru.ixsavio.msb3.api.player;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.minestom.server.entity.Player;
import net.minestom.server.network.player.GameProfile;
import net.minestom.server.network.player.PlayerConnection;

import org.jetbrains.annotations.NotNull;

import ru.ixsavio.msb3.api.entity.debug.DebugRendererEntity;
import ru.ixsavio.msb3.api.entity.rule.PlayerViewerRule;
import ru.ixsavio.msb3.api.util.UncheckedRunnable;

public class MsbPlayer extends Player {

    /**
     * Keyed by each context's runtime class name; insertion order fixes the order of every
     * lifecycle pass below.
     */
    private final Map<String, PlayerContext> contexts = new LinkedHashMap<>();
    @Getter private final Instant startSessionTime = Instant.now();
    private final Set<PlayerViewerRule> viewerRules = ConcurrentHashMap.newKeySet();
    private final Set<String> debugRenderLayers = Collections.synchronizedSet(new HashSet<>());

    public MsbPlayer(@NotNull PlayerConnection playerConnection, @NotNull GameProfile gameProfile) {
        super(playerConnection, gameProfile);
        // Runs after the field initializers, so both sets already exist here; with both empty,
        // debug renderers are hidden and every other entity is visible.
        updateViewerRules();
    }

    void putContext(PlayerContext ctx) {
        contexts.put(ctx.getClass().getName(), ctx);
    }

    @SuppressWarnings("unchecked")
    public <T extends PlayerContext> T getContext(Class<T> clazz) {
        // Lookup is by exact class name, so the context's runtime class must be passed; a
        // superclass or an unregistered class yields null.
        return (T) contexts.get(clazz.getName());
    }

    public void initContexts() {
        for (var entry : contexts.entrySet()) {
            var ctx = entry.getValue();

            UncheckedRunnable.runIgnoreException(ctx::init);
        }
    }

    public void emitSpawnSignalForContexts() {
        for (var entry : contexts.entrySet()) {
            var ctx = entry.getValue();

            UncheckedRunnable.runIgnoreException(ctx::firstSpawn);
        }
    }

    public void disposeContexts() {
        for (var entry : contexts.entrySet()) {
            var ctx = entry.getValue();

            UncheckedRunnable.runIgnoreException(ctx::dispose);
        }
    }

    public void addDebugRenderLayer(String layerName) {
        debugRenderLayers.add(layerName);
        updateViewerRules();
    }

    public void removeDebugRenderLayer(String layerName) {
        debugRenderLayers.remove(layerName);
        updateViewerRules();
    }

    public void appendViewRule(PlayerViewerRule rule) {
        viewerRules.add(rule);
        updateViewerRules();
    }

    public void removeViewRule(PlayerViewerRule rule) {
        viewerRules.remove(rule);
        updateViewerRules();
    }

    /**
     * Installs the predicate through the inherited updateViewerRule; each method that changes a
     * set calls this again.
     */
    private void updateViewerRules() {
        updateViewerRule(entity -> {
            // Debug renderers bypass the viewer rules and are shown only when their layer name was
            // added through addDebugRenderLayer.
            if (entity instanceof DebugRendererEntity debugRenderer) {
                return debugRenderLayers.contains(debugRenderer.getLayerName());
            }

            // Every rule must allow the entity: one refusal hides it, and an empty rule set shows
            // it.
            for (PlayerViewerRule rule : viewerRules) {
                if (!rule.canView(entity)) {
                    return false;
                }
            }

            return true;
        });
    }
}
