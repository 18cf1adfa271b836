/*
 * Runs the server with its default wiring. main hands this initializer to ServerBootstrap, which
 * binds port 25565 on all interfaces. The hooks add a MOTD, a creative flat world and Prometheus
 * metrics on port 7500.
 */
package ru.ixsavio.msb3.api.boot;

import java.net.InetSocketAddress;

import lombok.extern.log4j.Log4j2;

import net.minestom.server.entity.GameMode;

import ru.ixsavio.msb3.api.module.FlatWorldModule;
import ru.ixsavio.msb3.api.module.MotdModule;
import ru.ixsavio.msb3.api.module.PrometheusMetricsModule;
import ru.ixsavio.msb3.api.module.ResourcePackRepositoryModule;

import team.unnamed.creative.ResourcePack;

@Log4j2
public class DefaultBootstrap extends ServerInitializer {

    public static void main(String[] args) {
        ServerBootstrap.start("0.0.0.0", 25565, new DefaultBootstrap());
    }

    @Override
    public void onDefaultModulesLoaded() {
        MotdModule.init("logo.png", "<gradient:#ff0059:#e06806><bold>msb3 server</bold></gradient>");
        FlatWorldModule.init(GameMode.CREATIVE);
        PrometheusMetricsModule.init(new InetSocketAddress("0.0.0.0", 7500));
    }

    @Override
    public void onInitializeResources(ResourcePack resourcePack) {}

    @Override
    public void onResourcePackCompiled(ResourcePack resourcePack) {
        // This runs in onResourcePackCompiled so the pack repository on port 7270 only comes up
        // after the compiled zip exists.
        ResourcePackRepositoryModule.init("0.0.0.0", 7270);
    }

}
