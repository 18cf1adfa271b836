package ru.ixsavio.msb3.api.command;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.minestom.server.MinecraftServer;

import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.api.boot.DefaultBootstrap;

/**
 * Run by its own surefire execution, with MSB3_DEBUG=false
 */
class WithoutDebugTest {

    @Test
    void debugCommandsAreAbsent() {
        DefaultBootstrap.main(new String[0]);
        for (var name : List.of("pos", "tp", "gm", "debug_render", "debug_ai", "script", "debug_quest")) {
            assertFalse(MinecraftServer.getCommandManager().commandExists(name), name);
        }
    }
}
