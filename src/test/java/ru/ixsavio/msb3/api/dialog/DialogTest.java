/*
 * Runs a server built by the Talks initializer. It loads dialogs from a YAML resource, keeps each
 * player's dialog data in the static SAVED map by username, and opens the start dialog on a
 * player's first spawn. Tests act through MinecraftClient: join waits for the opening window,
 * clicks are sent by slot, and results are read from client lines (window titles, slot updates,
 * chat errors) or from the server-side inventory and TalksContext. Window titles are drawn as
 * glyphs, so expected title text is first passed through MinecraftFont.translate. Every test
 * except the file-format one joins its own player name, and the client is closed after each test.
 */
package ru.ixsavio.msb3.api.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ixsavio.msb3.TestServer.TIMEOUT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minestom.server.MinecraftServer;
import net.minestom.server.entity.Player;
import net.minestom.server.event.player.PlayerSpawnEvent;
import net.minestom.server.item.ItemComponent;
import net.minestom.server.item.ItemStack;
import net.minestom.server.item.Material;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.dialog.data.PlayerDataProvider;
import ru.ixsavio.msb3.api.dialog.data.TalksPlayerData;
import ru.ixsavio.msb3.api.dialog.interlocutor.AnonymousInterlocutor;
import ru.ixsavio.msb3.api.dialog.provider.DialogFileProvider;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.TalksContext;
import ru.ixsavio.msb3.api.ui.TalksThemes;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueRenderer;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueTheme;
import ru.ixsavio.msb3.api.util.ResourceFromJar;
import ru.ixsavio.msb3.resource.glyph.GlyphComponent;
import ru.ixsavio.msb3.resource.glyph.MinecraftFont;

import stubs.client.MinecraftClient;

import team.unnamed.creative.base.Writable;

/**
 * Dialogs of a dialog file, opened for each joining player by the server's own initializer.
 * Answer slots of the window as the client clicks them: 56, 59, 83, 86; text scroll up 45, down 52
 */
class DialogTest {

    /**
     * Static so saved data outlives a disconnect and rejoin in the same run; a concurrent map
     * because the server writes it while the test thread polls it.
     */
    private static final Map<String, TalksPlayerData> SAVED = new ConcurrentHashMap<>();
    /**
     * Default name of the first answer item when the theme gives no answer prefix; compared with
     * answerName().
     */
    private static final String DEFAULT_PREFIX = "Нажмите сюда, чтобы выбрать";

    private MinecraftClient client;
    private MsbPlayer player;

    static class Talks extends TestServer.FlatWorld {
        @Override
        public void onDefaultModulesLoaded() {
            // The flat world and default modules are set up by the super call first, then dialogs,
            // player data and the spawn listener are added.
            super.onDefaultModulesLoaded();
            DialogFileProvider.readFromYaml(ResourceFromJar.of("dialogs/talks.yml"));
            DialogRegistry.setPlayerDataProvider(new PlayerDataProvider() {
                public TalksPlayerData load(MsbPlayer p) {
                    // A player with nothing saved starts with two empty sets.
                    return SAVED.getOrDefault(p.getUsername(), new TalksPlayerData(Set.of(), Set.of()));
                }

                public void save(MsbPlayer p, TalksPlayerData data) {
                    SAVED.put(p.getUsername(), data);
                }
            });
            MinecraftServer.getGlobalEventHandler().addListener(PlayerSpawnEvent.class, event -> {
                // Only the first spawn opens the start dialog, so a later respawn does not open it
                // again.
                if (event.isFirstSpawn()) new AnonymousInterlocutor("Guide").sendDialog(event.getPlayer(), dialog("start"));
            });
        }
    }

    @BeforeAll
    static void start() {
        TestServer.start(new Talks());
    }

    @AfterEach
    void leave() {
        // Null when a test never joined, as in the file-format test.
        if (client != null) client.close();
    }

    private void join(String name) {
        client = TestServer.join(name);
        // The start dialog's window must have arrived before the test acts or looks the player up.
        windows(2);
        player = TestServer.player(name);
    }

    /** Opening or switching by sendDialog sends the window title twice (shown, then rendered again) */
    private void windows(int count) {
        // The predicate ignores the line it is given and counts window titles in the whole buffer,
        // so the wait ends once count titles have been received since the last clear.
        client.awaitLine(l -> client.lines().stream().filter(x -> x.startsWith("WINDOW: ")).count() == count, TIMEOUT);
    }

    private String window(String firstLine) {
        // Titles carry the glyph string, so the plain first line is translated before matching.
        return client.awaitLine(l -> l.startsWith("WINDOW: ") && l.contains(glyphs(firstLine)), TIMEOUT);
    }

    private static Dialog dialog(String id) {
        return DialogRegistry.findDialog(Key.key(id)).orElseThrow();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String glyphs(String line) {
        // Same 8, 8 arguments as the translated text the title is expected to contain, so the
        // glyph strings compare equal.
        return MinecraftFont.translate(8, 8, line).content();
    }

    /** The answers shown: last lore line of each answer's first item in the player's inventory part */
    private List<String> answers() {
        var answers = new ArrayList<String>();
        for (int slot : new int[]{11, 14, 2, 5}) {
            var lore = player.getInventory().getItemStack(slot).get(ItemComponent.LORE);
            // Slots without lore are skipped, so a window with fewer answers gives a shorter list
            // and a closed window an empty one.
            if (lore != null && !lore.isEmpty()) answers.add(plain(lore.getLast()));
        }
        return answers;
    }

    private String answerName() {
        // Name of the first answer item, which carries the theme's answer prefix.
        return plain(player.getInventory().getItemStack(11).get(ItemComponent.CUSTOM_NAME));
    }

    /**
     * Polls without sleeping until the condition holds and fails once TIMEOUT has passed; used for
     * server-side state that sends the client no line.
     */
    private static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT.toMillis();
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.onSpinWait();
        }
    }

    private String click(int slot, String expected) {
        // Clearing first makes the awaited line come from this click only.
        client.clearLines();
        client.send("click " + slot);
        return client.awaitLine(expected, TIMEOUT);
    }

    private TalksContext talks() {
        return PlayerContext.of(player, TalksContext.class);
    }

    // --- Dialog files ---

    private static String describe(Dialog d) {
        // Joins text, remember flag, theme id and each button's id, text, action, params and
        // conditions into one string, so dialogs read from different files can be compared with
        // equals.
        return d.getText() + d.isRememberId() + d.getThemeId() + d.getButtons().stream().map(b -> b.getId() + b.getText()
                + b.getActionId() + b.getParams() + b.getConditions().stream().map(c -> c.getConditionId() + c.getParams()).toList()).toList();
    }

    @Test
    void eachFileFormatLoadsTheSameDialogs() {
        var loaded = new HashMap<String, List<String>>();
        Map.<String, Consumer<Writable>>of("conf", DialogFileProvider::readFromHocon, "json", DialogFileProvider::readFromJson,
                "yml", DialogFileProvider::readFromYaml).forEach((ext, reader) -> {
            // Each reader loads its file into the shared DialogRegistry and the three dialogs are
            // described before the next file is read; Map.of has no fixed order, so equality is
            // only checked after all three are loaded.
            reader.accept(ResourceFromJar.of("dialogs/talks." + ext));
            loaded.put(ext, Stream.of("start", "menu", "themed").map(id -> describe(dialog(id))).toList());
        });
        assertEquals(loaded.get("yml"), loaded.get("conf"));
        assertEquals(loaded.get("yml"), loaded.get("json"));
        // Read piece by piece: text Hello traveller, remember flag false, theme id null, then a
        // first button with id minecraft:bye, text Bye, action close, empty params and one
        // condition always with empty params.
        assertTrue(loaded.get("yml").get(0).startsWith("Hello travellerfalsenull[minecraft:byeByeclose{}[always{}], "));
        // menu remembers (true), and its first button has no id, text E1, action nope and no
        // conditions.
        assertTrue(loaded.get("yml").get(1).startsWith("Pick an errortruenull[nullE1nope{}[], "));
        // themed has theme id green and a single button whose always condition carries k=v.
        assertEquals("Coloursfalsegreen[nullOkclose{}[always{k=v}]]", loaded.get("yml").get(2));

        var ex = assertThrows(NullPointerException.class,
                () -> DialogFileProvider.readFromYaml(Writable.stringUtf8("dialogs: {mute: {buttons: []}}")));
        assertTrue(ex.getMessage().contains("mute"), ex.getMessage());
    }

    // --- Dialogue window ---

    @Test
    void joiningPlayerGetsDialogueWindowWhileInventoryIsPutAside() {
        join("Window");
        // The first title must contain, as glyph strings, the default theme's background and
        // substrate first parts, the avatar frame, the avatar and the translated text.
        var title = window("Hello");
        var theme = DialogueTheme.builder().build();
        for (GlyphComponent glyph : List.of(theme.getBackground().part1(), theme.getSubstrate().part1(),
                theme.getAvatarFrame(), theme.getAvatar(), MinecraftFont.translate(8, 8, "Hello"))) {
            assertTrue(title.contains(glyph.content()), title);
        }
        // Only three answers show; Secret stays hidden by its condition unless conditions are
        // ignored.
        assertEquals(List.of("Bye", "Menu", "Script"), answers());
        assertEquals(DEFAULT_PREFIX, answerName());

        // Slot 56 holds Bye, whose close action ends the dialog.
        click(56, "WINDOW_CLOSED");
        // A stone in the player's own inventory shows whether opening the dialogue puts it aside
        // and closing gives it back.
        player.getInventory().setItemStack(0, ItemStack.of(Material.STONE));
        client.clearLines();
        new AnonymousInterlocutor("Guide").sendDialog(player, dialog("start"));
        windows(2);
        // While the window is open, slot 0 is empty.
        assertTrue(player.getInventory().getItemStack(0).isAir());
        click(56, "WINDOW_CLOSED");
        // The stone may come back after the close line arrives, so it is polled; the answer items
        // are gone by then.
        until(() -> player.getInventory().getItemStack(0).material() == Material.STONE);
        assertEquals(List.of(), answers());
    }

    @Test
    void windowThatFailsToOpenGivesTheInventoryBack() {
        join("Failer");
        click(56, "WINDOW_CLOSED");
        player.getInventory().setItemStack(0, ItemStack.of(Material.STONE));
        // A theme with only a scroll-down component set, then 14 text lines; sending must throw a
        // RuntimeException and the stone in slot 0 must still be there.
        TalksThemes.registerDialogueTheme("bare", DialogueTheme.builder().setTextScrollDown(Component.text("Down")).build());
        var text = IntStream.range(0, 14).mapToObj(i -> "line" + i).collect(Collectors.joining("\n"));
        var guide = new AnonymousInterlocutor("Guide");
        assertThrows(RuntimeException.class, () -> guide.sendDialog(player, new Dialog(Key.key("bare"), text, false, "bare", List.of())));
        assertEquals(Material.STONE, player.getInventory().getItemStack(0).material());
    }

    // --- Answers ---

    @Test
    void ignoreDialogConditionsShowsAllAnswers() {
        join("Ignorer");
        talks().setIgnoreDialogConditions(true);
        new AnonymousInterlocutor("Guide").sendDialog(player, dialog("start"), true);
        // With conditions ignored, Secret appears between Bye and Menu.
        assertEquals(List.of("Bye", "Secret", "Menu", "Script"), answers());
    }

    @Test
    void closeAnswerClosesAndRecordsItsId() {
        join("Closer");
        click(56, "WINDOW_CLOSED");
        // The clicked button is recorded with its namespace, minecraft:bye; after closing no
        // renderer remains for the player.
        until(() -> talks().getClickedButtons().contains("minecraft:bye"));
        assertTrue(DialogueRenderer.getRenderer(player).isEmpty());
    }

    @Test
    void dialogAnswerSwitchesInTheSameWindowAndRemembers() {
        join("Switcher");
        // Slot 59 holds Menu; no clear is needed because no earlier title contains Pick.
        client.send("click 59");
        window("Pick");
        // Answer items change after the title arrives, so they are polled until the menu's four
        // answers are shown.
        until(() -> answers().equals(List.of("E1", "E2", "E3", "E4")));
        assertTrue(talks().getOpenedDialogues().contains("minecraft:menu"));
        // The dialog switched inside the open window, so no close line was received.
        assertFalse(client.lines().contains("WINDOW_CLOSED"));
    }

    @Test
    void scriptAnswerClosesAndStartsScript() {
        join("Scripter");
        // Slot 83 holds Script; the close line is then awaited in the same buffer, so it may have
        // arrived before or after the chat line.
        click(83, "CHAT: Hello World!");
        client.awaitLine("WINDOW_CLOSED", TIMEOUT);
    }

    @Test
    void brokenAnswersOnlyAnswerWithDebugError() {
        join("Breaker");
        client.send("click 59");
        window("Pick");
        until(() -> answers().equals(List.of("E1", "E2", "E3", "E4")));
        var errors = List.of("'nope'", "dialogId", "Диалог с идентификатором missing", "Скрипт с идентификатором missing");
        for (int i = 0; i < 4; i++) {
            // Each broken answer must produce an error chat line holding its expected fragment and
            // no window line at all, so it neither closes nor switches the window.
            assertTrue(click(new int[]{56, 59, 83, 86}[i], "Error: ").contains(errors.get(i)), errors.get(i));
            assertTrue(client.lines().stream().noneMatch(l -> l.startsWith("WINDOW")), client.lines().toString());
        }
        assertEquals(List.of("E1", "E2", "E3", "E4"), answers());
        // No broken answer is recorded as clicked.
        assertEquals(Set.of(), talks().getClickedButtons());
    }

    // --- Long text ---

    @Test
    void longTextScrollsByThreeLines() {
        join("Scroller");
        var text = IntStream.range(0, 14).mapToObj(i -> "line" + i).collect(Collectors.joining("\n"));
        client.clearLines();
        new AnonymousInterlocutor("Guide").sendDialog(player, new Dialog(Key.key("long"), text, false, null, List.of()), true);
        // At the top only the scroll-down control is shown in slot 52, with nothing in slot 45.
        client.awaitLine("SLOT 52: Нажмите сюда чтобы пролистать", TIMEOUT);
        assertFalse(client.lines().stream().anyMatch(l -> l.startsWith("SLOT 45: Нажмите")));

        // One scroll down brings the up control into slot 45 and a new title containing line3,
        // three lines further.
        click(52, "SLOT 45: Нажмите сюда чтобы пролистать");
        window("line3");
        // After that single step the down control turns to air, so this text scrolls down only
        // once.
        client.awaitLine("SLOT 52: minecraft:air", TIMEOUT);

        // Scrolling up once turns the up control to air again and brings back a title with line0.
        click(45, "SLOT 45: minecraft:air");
        window("line0");
    }

    // --- Switching and themes ---

    @Test
    void switchedDialogUsesItsThemeOrDefault() {
        join("Themer");
        // green is registered only now, after the file was read, so the theme is looked up when
        // the dialog is sent.
        TalksThemes.registerDialogueTheme("green", DialogueTheme.builder()
                .setTextPrefixAnswer(Component.text().append(Component.text("Pick:")).build()).build());
        var guide = new AnonymousInterlocutor("Guide");
        client.clearLines();
        guide.sendDialog(player, dialog("themed"), true);
        window("Colours");
        // The green theme's Pick: prefix replaces the default answer name.
        assertEquals("Pick:", answerName());
        assertEquals(List.of("Ok"), answers());

        // A dialog naming the unregistered theme nope: sending it reports an error, uses the
        // default prefix and still switches within the same window.
        var lost = new Dialog(Key.key("lost"), "Lost", false, "nope", List.of(new DialogButton(null, "Ok", "close", null, List.of())));
        guide.sendDialog(player, lost, true);
        client.awaitLine("Error: Не найдена тема для диалога с идентификатором nope", TIMEOUT);
        assertEquals(DEFAULT_PREFIX, answerName());
        assertFalse(client.lines().contains("WINDOW_CLOSED"));
    }

    // --- Player data ---

    @Test
    void clickedAnswersAreThereAgainAfterReconnect() {
        join("Keeper");
        click(56, "WINDOW_CLOSED");
        client.close();
        // Rejoining only after the player is gone and the data is in SAVED ensures load sees what
        // save wrote on disconnect.
        until(() -> TestServer.player("Keeper") == null && SAVED.containsKey("Keeper"));
        join("Keeper");
        // The id clicked before the disconnect is loaded again on rejoin.
        assertEquals(Set.of("minecraft:bye"), talks().getClickedButtons());
    }
}
