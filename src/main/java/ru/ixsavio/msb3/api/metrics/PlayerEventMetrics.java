/*
 * Writes player events into a ClickHouse buffer table on a background task, with the details
 * serialized to JSON. When the metrics module has no connection factory, the event is dropped and
 * only the first few drops are logged.
 */
package ru.ixsavio.msb3.api.metrics;

import com.google.gson.Gson;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.log4j.Log4j2;

import net.minestom.server.entity.Player;

import org.jetbrains.annotations.Nullable;

import ru.ixsavio.msb3.api.module.ClickhouseMetricsModule;

@Log4j2
public class PlayerEventMetrics {

    private static final int MAX_ALERTS = 5;

    /**
     * Shared by all calls and threads, it counts skipped pushes and keeps growing past MAX_ALERTS.
     */
    private static final AtomicInteger alertAboutModuleDisabled = new AtomicInteger(0);

    private static final Gson GSON = new Gson();

    private PlayerEventMetrics() {}

    public static void push(Player player, String eventName, @Nullable Object details) {
        var sql2o = ClickhouseMetricsModule.getSql2o();

        if (sql2o == null) {
            // Drops 1 to 5 log a warning with the count, and the fifth also announces that
            // warnings stop. From the sixth on, drops return silently.
            var alerts = alertAboutModuleDisabled.incrementAndGet();

            if (alerts > MAX_ALERTS) {
                return;
            }

            log.warn("ClickhouseMetricsModule is not initialized. Skipping sending metrics [{}/{}]", alerts, MAX_ALERTS);

            if (alerts == MAX_ALERTS) {
                log.warn("Disabling logs with warnings about ClickhouseMetricsModule");
            }

            return;
        }

        // Runs on the default async pool, so the caller does not wait; any failure is logged, not
        // thrown.
        CompletableFuture.runAsync(() -> {
            log.debug("Sending event '{}' for player '{}'({}) with data '{}'", eventName, player.getUsername(), player.getUuid(), GSON.toJson(details));

            // The connection closes after each insert. The database sets the timestamp with now(),
            // and null details are stored as the JSON text "null".
            try (var con = sql2o.open()){
                //language=chsql
                con.createQuery("insert into msb3.events_buffer (uuid, player_name, timestamp, event_type, details) values (:uuid, :player_name, now(), :event_type, :details)", false)
                        .addParameter("uuid", player.getUuid())
                        .addParameter("player_name", player.getUsername())
                        .addParameter("event_type", eventName)
                        .addParameter("details", GSON.toJson(details))
                        .executeUpdate();
            } catch (Exception ex) {
                log.error(ex, ex);
            }
        });
    }
}
