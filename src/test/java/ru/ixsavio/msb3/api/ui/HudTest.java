/*
 * Checks what the client receives for monologues, the navigator and keyed boss bars. Most tests
 * share the client and player "Hud", whose received chat and boss bar content arrives as text
 * lines prefixed "CHAT: " and "BOSSBAR: ". These lines are wiped before each test so that waits
 * match only new output. The keyed boss bar test joins its own player so that the navigator bar of
 * "Hud" does not show up in its bar lists.
 */
package ru.ixsavio.msb3.api.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ixsavio.msb3.TestServer.TIMEOUT;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.MinecraftServer;
import net.minestom.server.event.player.PlayerPacketOutEvent;
import net.minestom.server.network.packet.server.play.SystemChatPacket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.dialog.interlocutor.AnonymousInterlocutor;
import ru.ixsavio.msb3.api.dialog.interlocutor.SimpleInterlocutor;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.KeyedBossBarContext;
import ru.ixsavio.msb3.api.resource.MonologueResources;
import ru.ixsavio.msb3.api.ui.bossbar.KeyedBossBars;
import ru.ixsavio.msb3.api.ui.monologue.MonologueTheme;
import ru.ixsavio.msb3.api.ui.navigator.Navigators;
import ru.ixsavio.msb3.resource.glyph.MinecraftFont;

import stubs.client.MinecraftClient;

/**
 * Monologues in chat, the navigator and keyed boss bars, as the client stand-in shows them
 */
class HudTest {

    /**
     * Monologue body lines start with these 14 spaces. longMonologueIsWrapped strips them by
     * skipping 14 characters past the indent.
     */
    private static final String INDENT = " ".repeat(14);

    private static MinecraftClient client;
    private static MsbPlayer player;

    @BeforeAll
    static void join() {
        TestServer.start();
        client = TestServer.join("Hud");
        player = TestServer.player("Hud");
    }

    @AfterAll
    static void leave() {
        client.close();
    }

    @BeforeEach
    void clear() {
        client.clearLines();
    }

    private static String[] monolog(String text) {
        new AnonymousInterlocutor("Guide").sendMonolog(player, text);
        // substring(6) drops the "CHAT: " prefix. Limit -1 keeps the empty padding lines at the
        // end, which the tests count.
        return client.awaitLine("CHAT: ", TIMEOUT).substring(6).split("\n", -1);
    }

    // --- Monologue ---

    @Test
    void monologueIsOneChatMessagePaddedToFiveLines() {
        // With one short line of text the message has six entries: frame and avatar, indicator and
        // name, the text, then three empty lines.
        var lines = monolog("Good morning");
        assertTrue(lines[0].contains(MonologueResources.getFrame("default").orElseThrow().content()));
        assertTrue(lines[0].contains(MonologueResources.getAvatar("default").orElseThrow().content()));
        assertEquals(INDENT + MonologueResources.getSpeechIndicator().content() + " Guide", lines[1]);
        assertEquals(INDENT + "Good morning", lines[2]);
        assertEquals(List.of("", "", ""), List.of(lines).subList(3, lines.length));
    }

    @Test
    void longMonologueIsWrapped() {
        // Each repetition is 44 characters, so the stripped text is 44 × 3 − 1 = 131 characters.
        // Three lines of at most 45 characters can hold it only if every break falls at a space.
        var text = "the quick brown fox jumps over the lazy dog ".repeat(3).strip();
        var lines = List.of(monolog(text));
        // Entries 0 and 1 are the header and the speaker line, and the last entry is padding. The
        // remaining lines are the wrapped text with everything up to the indent removed.
        var parts = lines.subList(2, lines.size() - 1).stream().map(l -> l.substring(l.indexOf(INDENT) + 14)).toList();
        assertEquals(3, parts.size(), lines.toString());
        assertTrue(parts.stream().allMatch(p -> p.length() <= 45), parts.toString());
        // Joining the parts with single spaces must rebuild the text exactly, so wrapping drops
        // only the space at each break.
        assertEquals(text, String.join(" ", parts));
    }

    /**
     * Depth-first search for the first text component whose own content equals the text. It
     * returns null if there is none.
     */
    private static TextComponent find(Component component, String text) {
        if (component instanceof TextComponent t && t.content().equals(text)) return t;
        return component.children().stream().map(c -> find(c, text)).filter(c -> c != null).findFirst().orElse(null);
    }

    @Test
    void monologueThemeColoursAndAvatarApply() throws Exception {
        var sent = new CompletableFuture<Component>();
        // Packets are intercepted before they are sent so that colours can be read from the
        // component tree. complete ignores later chat packets, so only the first one counts.
        player.eventNode().addListener(PlayerPacketOutEvent.class, event -> {
            if (event.getPacket() instanceof SystemChatPacket chat) sent.complete(chat.message());
        });
        var theme = MonologueTheme.builder().setTitleColor(NamedTextColor.RED).setTextColor(NamedTextColor.BLUE).build();
        // "nobody" names no avatar resource. The check further down expects the default avatar's
        // glyph in the chat line instead.
        new AnonymousInterlocutor("Guide").sendMonolog(player, "Hi", theme.withAvatar("nobody"));
        var message = sent.get(15, TimeUnit.SECONDS);
        assertEquals(NamedTextColor.RED, find(message, "Guide").color());
        assertEquals(NamedTextColor.BLUE, find(message, "Hi").color());
        assertTrue(client.awaitLine("CHAT: ", TIMEOUT).contains(MonologueResources.getAvatar("default").orElseThrow().content()));

        client.clearLines();
        // The glyph passed as the third argument must appear in the chat line.
        new SimpleInterlocutor("Owl", null, Navigators.GLYPH_UP).sendMonolog(player, "Hoo");
        assertTrue(client.awaitLine("CHAT: ", TIMEOUT).contains(Navigators.GLYPH_UP.content()));
    }

    // --- Navigator ---

    private static String bossBar(String... glyphs) {
        // Waits for a boss bar line that contains every given glyph.
        return client.awaitLine(l -> l.startsWith("BOSSBAR: ") && List.of(glyphs).stream().allMatch(l::contains), TIMEOUT);
    }

    @Test
    void navigatorPointsAtTargetAsPlayerMoves() {
        var navigator = Navigators.of(player);
        var pos = player.getPosition();
        // The target lies 5 blocks ahead along the facing direction, so the bar must show the
        // label with the up arrow.
        navigator.setTarget(pos.add(pos.direction().mul(5)), "Home");
        var label = MinecraftFont.translateByLineNumber(0, "[ Home ]").content();
        bossBar(label, Navigators.GLYPH_UP.content());

        // The player moves 10 blocks ahead without turning. The target at 5 is now 5 blocks
        // behind, so the arrow must flip to down.
        var behind = pos.add(pos.direction().mul(10));
        client.send("move " + behind.x() + " " + behind.y() + " " + behind.z());
        bossBar(label, Navigators.GLYPH_DOWN.content());

        navigator.setEnabled(false);
        // An empty boss bar text is what disabling, or removing the target, sends.
        client.awaitLine("BOSSBAR:  "::equals, TIMEOUT);
        // Without clearing, the wait below could match the down-arrow line recorded before
        // disabling.
        client.clearLines();
        navigator.setEnabled(true);
        bossBar(label, Navigators.GLYPH_DOWN.content());

        navigator.removeTarget();
        client.awaitLine("BOSSBAR:  "::equals, TIMEOUT);

        navigator.setEnabled(false);
        client.clearLines();
        navigator.setTarget(pos, "Off");
        // Chat sent after setTarget acts as a marker. Once "mark" has arrived, any boss bar update
        // sent before it would already be recorded, so no BOSSBAR line means the disabled
        // navigator sent none.
        player.sendMessage(Component.text("mark"));
        client.awaitLine("CHAT: mark", TIMEOUT);
        assertTrue(client.lines().stream().noneMatch(l -> l.startsWith("BOSSBAR")), client.lines().toString());
        // Leaves the shared player's navigator enabled for the other tests.
        navigator.setEnabled(true);
    }

    // --- Keyed boss bars ---

    @Test
    void keyedBossBarsReplaceUnderTheSameKeyAndHide() {
        var manager = MinecraftServer.getBossBarManager();
        var client = TestServer.join("Bars");
        var player = TestServer.player("Bars");
        // A second bar under the same key replaces the first. The first bar drops out of the
        // player's bars once "Two" is shown.
        var one = KeyedBossBars.showText(player, "quest", Component.text("One"));
        var two = KeyedBossBars.showText(player, "quest", Component.text("Two"));
        client.awaitLine("BOSSBAR: Two", TIMEOUT);
        assertFalse(manager.getPlayerBossBars(player).contains(one));
        assertTrue(manager.getPlayerBossBars(player).contains(two));

        // The same keyed bars are reachable through the player context. Hiding one key leaves bars
        // under other keys shown, and hideAll leaves the player with none.
        var bars = PlayerContext.of(player, KeyedBossBarContext.class);
        var three = bars.show("other", BossBar.bossBar(Component.text("Three"), 1f, BossBar.Color.RED, BossBar.Overlay.PROGRESS));
        client.awaitLine("BOSSBAR: Three", TIMEOUT);
        bars.hide("quest");
        assertFalse(manager.getPlayerBossBars(player).contains(two));
        assertTrue(manager.getPlayerBossBars(player).contains(three));

        bars.hideAll();
        assertEquals(List.of(), manager.getPlayerBossBars(player));
        client.close();
    }
}
