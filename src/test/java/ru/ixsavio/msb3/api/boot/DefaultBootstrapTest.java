/*
 * Starts the whole server once through DefaultBootstrap.main, then checks it from outside: the
 * resource-pack zip written to the working directory, the status ping seen by MinecraftClient, and
 * what a joining player receives. The join test ties three outputs together by one SHA-1 hash. The
 * zip on disk, the hash in the resource-pack line the client logs and the bytes the HTTP pack
 * endpoint serves must all hash alike, so they are proved to be the same file. Every test uses the
 * one running server and the one shared HTTP client.
 */
package ru.ixsavio.msb3.api.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipFile;

import net.minestom.server.entity.GameMode;
import net.minestom.server.instance.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.NavigatorContext;
import ru.ixsavio.msb3.api.player.defaults.TalksContext;

import stubs.client.MinecraftClient;

/**
 * The program: DefaultBootstrap started as its main does, seen by the client stand-in and over HTTP
 */
class DefaultBootstrapTest {

    /**
     * An HttpClient can be reused for many requests, so this one serves every call instead of
     * building one per request.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() {
        // Runs once before any test with an empty argument array, as main would get with no
        // command-line arguments; every test depends on this running instance and the files it
        // writes.
        DefaultBootstrap.main(new String[0]);
    }

    private static HttpResponse<byte[]> get(String url) throws Exception {
        // Keeps the body as raw bytes so the served pack can be hashed exactly, while callers turn
        // text bodies into a String themselves; send blocks until the whole response has arrived
        // and throws on a connection failure, which fails the test.
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void compilesResourcePack() throws Exception {
        // Try-with-resources closes the zip even when an assertion inside throws.
        try (var zip = new ZipFile("resource-pack.zip")) {
            var meta = new String(zip.getInputStream(zip.getEntry("pack.mcmeta")).readAllBytes());
            // Matches the exact compact JSON text, with no space after the colon; the whole file
            // is the failure message.
            assertTrue(meta.contains("\"pack_format\":46"), meta);
            for (var name : new String[] {"pack.png", "assets/minecraft/font/default.json", "assets/msb3/font/spacing.json",
                    "assets/msb3/font/glyphs_font.json", "assets/msb3/font/default_font.json", "assets/msb3/textures/glyphs/navigator/up.png",
                    "assets/msb3/atlases/gui.json", "assets/minecraft/lang/en_us.json", "assets/minecraft/lang/ru_ru.json"}) {
                // getEntry returns null for a missing path, so each required entry is checked by
                // itself and its name is the failure message.
                assertNotNull(zip.getEntry(name), name);
            }
            var font = new String(zip.getInputStream(zip.getEntry("assets/minecraft/font/default.json")).readAllBytes());
            // Both font ids must appear in the default font file, each looked for as a complete
            // "id":"..." pair.
            assertTrue(font.contains("\"id\":\"msb3:spacing\"") && font.contains("\"id\":\"msb3:glyphs_font\""), font);
        }
    }

    @Test
    void pingShowsMotdAndFavicon() throws Exception {
        // ping returns the client's report as lines, and the checks below look for exact whole
        // lines in that list.
        var lines = MinecraftClient.ping("127.0.0.1", TestServer.PORT);
        assertTrue(lines.contains("MOTD: msb3 server"), lines.toString());
        assertTrue(lines.contains("Favicon: yes"), lines.toString());
    }

    @Test
    void joinGivesFlatCreativeWorldResourcePackAndNavigator() throws Exception {
        // Try-with-resources disconnects the client at the end, so this player does not stay
        // online in the shared server.
        try (var client = TestServer.join("Joiner")) {
            var player = TestServer.player("Joiner");
            assertEquals(GameMode.CREATIVE, player.getGameMode());
            assertEquals(Block.GRASS_BLOCK, player.getInstance().getBlock(0, 10, 0));
            assertNotNull(PlayerContext.of(player, TalksContext.class));
            assertNotNull(PlayerContext.of(player, NavigatorContext.class));

            // HexFormat.of() writes lowercase hex, the same form the resource-pack line is
            // expected to end with.
            var sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Path.of("resource-pack.zip"))));
            // The client logs the resource-pack prompt as URL then hash; the expected URL carries
            // the bind address, while the download below goes to the loopback address on the same
            // port 7270.
            assertEquals("RESOURCE_PACK: http://0.0.0.0:7270 " + sha1, client.awaitLine("RESOURCE_PACK", TestServer.TIMEOUT));

            var served = get("http://127.0.0.1:7270/");
            assertEquals(200, served.statusCode());
            // An equal hash for the served bytes shows the endpoint serves exactly the file on
            // disk.
            assertEquals(sha1, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(served.body())));

            var metrics = new String(get("http://127.0.0.1:7500/metrics").body());
            // The gauge is printed as a decimal, so one online player reads 1.0; the joined
            // counter and the JVM memory series only have to be present, at any value.
            assertTrue(metrics.contains("msb3_online_players 1.0"), metrics);
            assertTrue(metrics.contains("msb3_joined_players_total"), metrics);
            assertTrue(metrics.contains("jvm_memory_used_bytes"), metrics);
        }
    }
}
