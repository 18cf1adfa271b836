/*
 * Checks that player events pushed through PlayerEventMetrics reach the metrics database, which is
 * reached over its HTTP interface. setUp applies the schema statements, starts the shared test
 * server and joins a player named NAME. The tests run in a fixed order because the module's
 * initialisation is global and the first successful init is kept. The warning check must therefore
 * run while the module is still uninitialised, before the insert test calls init.
 */
package ru.ixsavio.msb3.api.metrics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.jupiter.api.*;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.module.ClickhouseMetricsModule;

/** Needs clickhouse-server on 127.0.0.1:8123 (.ci/run starts it) */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerEventMetricsTest {

    static final String URL = "jdbc:clickhouse://127.0.0.1:8123/default?use_server_time_zone=false&use_time_zone=UTC";
    /**
     * The name is "ch" plus up to 9 digits, at most 11 characters, which fits Minecraft's
     * 16-character limit. It changes between runs, so rows left by earlier runs do not match the
     * WHERE clause.
     */
    static final String NAME = "ch" + System.currentTimeMillis() % 1_000_000_000;

    /**
     * Posts raw SQL to the database's HTTP endpoint and fails with the response body as the
     * message unless the status is 200. It returns the body text, which is TSV for SELECT queries.
     */
    static String query(String sql) throws Exception {
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8123/"))
                .POST(HttpRequest.BodyPublishers.ofString(sql)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (var in = PlayerEventMetricsTest.class.getResourceAsStream("/clickhouse/schema.sql")) {
            // Splitting on ";" leaves a blank fragment after the last statement, and the next line
            // skips it.
            for (var sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) query(sql);
            }
        }
        TestServer.start();
        TestServer.join(NAME);
    }

    @Test
    @Order(1)
    void pushBeforeInitWarnsFiveTimesThenStaysQuiet() {
        var out = new StringWriter();
        // Captures the class's log output into a string. The appender is removed in finally so
        // that later pushes are not captured.
        var appender = WriterAppender.createAppender(null, null, out, "capture", false, true);
        appender.start();
        var logger = (Logger) LogManager.getLogger(PlayerEventMetrics.class);
        logger.addAppender(appender);
        try {
            // Seven pushes are made before init. The expected log holds exactly five warnings,
            // with "[5/5]" on the last one followed by "Disabling logs", and pushes six and seven
            // log nothing.
            for (int i = 0; i < 7; i++) PlayerEventMetrics.push(TestServer.player(NAME), "early", null);
        } finally {
            logger.removeAppender(appender);
        }
        var log = out.toString();
        // With limit -1 trailing empty pieces are kept, so the number of occurrences is always
        // pieces minus one. For example, 5 warnings give 6 pieces even when the log ends with the
        // phrase.
        assertEquals(5, log.split("is not initialized", -1).length - 1, log);
        assertTrue(log.contains("[5/5]") && log.contains("Disabling logs"), log);
        assertFalse(log.contains("[6/5]"), log);
    }

    @Test
    @Order(2)
    void pushInsertsEventsIntoClickhouse() throws Exception {
        ClickhouseMetricsModule.init(URL, "default", "");
        var sql2o = ClickhouseMetricsModule.getSql2o();
        assertNotNull(sql2o);
        // A second init with another URL and other credentials must leave the first Sql2o in
        // place.
        ClickhouseMetricsModule.init("jdbc:clickhouse://127.0.0.1:1/other", "x", "y");
        assertSame(sql2o, ClickhouseMetricsModule.getSql2o());

        var player = TestServer.player(NAME);
        PlayerEventMetrics.push(player, "join", Map.of("world", "flat"));
        PlayerEventMetrics.push(player, "quit", Map.of("reason", "test"));

        // The last column is 1 only when the stored timestamp is within 60 seconds of the server's
        // clock. Ordering by event_type puts join before quit.
        var select = "SELECT uuid, player_name, event_type, details, abs(toUnixTimestamp(timestamp) - toUnixTimestamp(now())) < 60"
                + " FROM msb3.events_buffer WHERE player_name = '" + NAME + "' ORDER BY event_type FORMAT TSV";
        var rows = "";
        // Rows need not be visible right after push, so the query is polled every 200 ms for up to
        // 15 seconds until both rows show up.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            rows = query(select);
            if (rows.lines().count() >= 2) break;
        }
        var uuid = player.getUuid();
        // The details map is expected as a JSON object in the details column.
        assertEquals(uuid + "\t" + NAME + "\tjoin\t{\"world\":\"flat\"}\t1\n"
                + uuid + "\t" + NAME + "\tquit\t{\"reason\":\"test\"}\t1\n", rows);
    }
}
