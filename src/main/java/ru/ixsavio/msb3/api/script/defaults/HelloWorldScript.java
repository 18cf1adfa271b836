/*
 * An instant script registered under the id hello_world that, when started, sends the player one
 * greeting and ignores any parameters passed in.
 */
package ru.ixsavio.msb3.api.script.defaults;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.script.InstantScript;
import ru.ixsavio.msb3.api.util.Params;

public class HelloWorldScript extends InstantScript {

    public HelloWorldScript() {
        super("hello_world");
    }

    @Override
    public void start(MsbPlayer player, Params parameters) {
        player.sendMessage("Hello World!");
    }
}
