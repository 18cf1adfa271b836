/*
 * Exposes JVM and server metrics over an HTTP endpoint for Prometheus. The first init call
 * registers the JVM collectors, starts the exporter server at the given address, and then adds a
 * player gauge and a join counter. Failures are logged, not thrown, and the module is marked used
 * before startup, so a later call does not retry.
 */
package ru.ixsavio.msb3.api.module;

import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.exporter.httpserver.HTTPServer;
import io.prometheus.metrics.instrumentation.jvm.JvmMetrics;
import io.prometheus.metrics.instrumentation.jvm.JvmNativeMemoryMetrics;

import java.net.InetSocketAddress;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import net.minestom.server.MinecraftServer;
import net.minestom.server.event.player.AsyncPlayerPreLoginEvent;

@Log4j2
public class PrometheusMetricsModule {

    private static boolean used = false;

    /**
     * Stays null until buildAndStart succeeds.
     */
    @Getter
    private static HTTPServer server;

    public static synchronized void init(InetSocketAddress bindingAddress) {
        if (used) return;
        used = true;

        try {
            run(bindingAddress);
            log.info("Listening web-server on http://{}:{}/metrics for Prometheus metrics", bindingAddress.getHostName(), bindingAddress.getPort());
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    private static void run(InetSocketAddress address) throws Exception {
        JvmMetrics.builder().register();
        JvmNativeMemoryMetrics.builder().register();

        server = HTTPServer.builder()
                .inetAddress(address.getAddress())
                .port(address.getPort())
                .buildAndStart();

        registerDefaultMetrics();
    }

    private static void registerDefaultMetrics() {
        // The callback runs at scrape time, so the gauge always reports the current online count
        // rather than a stored value.
        GaugeWithCallback.builder()
                .name("msb3_online_players")
                .callback(c -> c.call(MinecraftServer.getConnectionManager().getOnlinePlayerCount()))
                .register();

        // Counts every pre-login event. The counter only grows, and it resets when the process
        // restarts.
        var joinedPlayers = Counter.builder().name("msb3_joined_players").register();
        MinecraftServer.getGlobalEventHandler().addListener(AsyncPlayerPreLoginEvent.class, event -> {
            joinedPlayers.inc();
        });
    }

}
