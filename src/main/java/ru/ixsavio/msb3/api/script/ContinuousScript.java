package ru.ixsavio.msb3.api.script;

import lombok.Getter;

import ru.ixsavio.msb3.api.player.MsbPlayer;

/**
 * A script that runs until it is stopped with {@link ScriptService#stop(ContinuousScript)}
 */
public abstract class ContinuousScript implements Script {

    @Getter
    private final String id;

    public ContinuousScript(String id) {
        this.id = id;
    }

    /**
     * Ends the script for the given player when it is stopped.
     */
    public abstract void end(MsbPlayer player);
}
