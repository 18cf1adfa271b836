/*
 * Starts the server with debug mode off and checks that none of the debug command names is
 * registered. It also checks that a debug marker is already removed once its placement in the flat
 * world completes.
 */
package ru.ixsavio.msb3.api.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.instance.block.Block;

import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.api.boot.DefaultBootstrap;
import ru.ixsavio.msb3.api.entity.debug.DebugMarker;
import ru.ixsavio.msb3.api.module.FlatWorldModule;

/**
 * Run by its own surefire execution, with MSB3_DEBUG=false
 */
class WithoutDebugTest {

    @Test
    void debugCommandsAndRenderersAreAbsent() {
        DefaultBootstrap.main(new String[0]);
        for (var name : List.of("pos", "tp", "gm", "debug_render", "debug_ai", "script", "debug_quest")) {
            // Each name is checked by itself, so a failure names the command that exists.
            assertFalse(MinecraftServer.getCommandManager().commandExists(name), name);
        }

        var marker = new DebugMarker("lines", Block.STONE, Component.text("marker"));
        marker.setInstance(FlatWorldModule.getWorld().getInstance(), new Pos(0, 12, 0)).join();
        // The marker counts as removed as soon as setInstance completes, so with debug off a debug
        // renderer does not stay in the world.
        assertTrue(marker.isRemoved());
    }
}
