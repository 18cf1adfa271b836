/*
 * Boots the game server in a fixed sequence. Loading the class logs a banner and initializes
 * Minestom. start then runs the default modules, glyph registration and resource-pack compilation,
 * with ServerInitializer hooks between the stages, and binds the network address only after all of
 * them. Lombok's UtilityClass makes every member static, so the server instance, the started flag
 * and the pack shared through Resources are process-wide state. Player contexts are wired through
 * a custom player provider and through configuration, spawn and disconnect listeners.
 */
package ru.ixsavio.msb3.api.boot;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import net.kyori.adventure.key.Key;
import net.minestom.server.MinecraftServer;
import net.minestom.server.event.player.AsyncPlayerConfigurationEvent;
import net.minestom.server.event.player.PlayerDisconnectEvent;
import net.minestom.server.event.player.PlayerSpawnEvent;

import org.jetbrains.annotations.NotNull;

import ru.ixsavio.msb3.api.command.DebugCommands;
import ru.ixsavio.msb3.api.dialog.DialogRegistry;
import ru.ixsavio.msb3.api.dialog.action.CloseDialogActionHandler;
import ru.ixsavio.msb3.api.dialog.action.DialogDialogActionHandler;
import ru.ixsavio.msb3.api.dialog.action.ScriptDialogActionHandler;
import ru.ixsavio.msb3.api.dialog.condition.AlwaysDialogConditionHandler;
import ru.ixsavio.msb3.api.dialog.condition.NeverDialogConditionHandler;
import ru.ixsavio.msb3.api.entity.PickableItem;
import ru.ixsavio.msb3.api.event.NPCClickEvent;
import ru.ixsavio.msb3.api.item.ItemUtil;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContextManager;
import ru.ixsavio.msb3.api.player.defaults.DebugParamsContext;
import ru.ixsavio.msb3.api.player.defaults.KeyedBossBarContext;
import ru.ixsavio.msb3.api.player.defaults.NavigatorContext;
import ru.ixsavio.msb3.api.player.defaults.PlayerQuestContext;
import ru.ixsavio.msb3.api.player.defaults.PlayerScriptContext;
import ru.ixsavio.msb3.api.player.defaults.TalksContext;
import ru.ixsavio.msb3.api.resource.DialogueResources;
import ru.ixsavio.msb3.api.resource.MonologueResources;
import ru.ixsavio.msb3.api.script.ScriptRegistry;
import ru.ixsavio.msb3.api.script.defaults.HelloWorldScript;
import ru.ixsavio.msb3.api.script.defaults.SpawnTestActorScript;
import ru.ixsavio.msb3.api.skin.SkinStorage;
import ru.ixsavio.msb3.api.ui.BlackScreen;
import ru.ixsavio.msb3.api.ui.bossbar.KeyedBossBars;
import ru.ixsavio.msb3.api.ui.navigator.Navigators;
import ru.ixsavio.msb3.api.util.ResourceFromJar;
import ru.ixsavio.msb3.resource.Resources;
import ru.ixsavio.msb3.resource.glyph.GlyphCharacterFactory;
import ru.ixsavio.msb3.resource.glyph.MinecraftFont;
import ru.ixsavio.msb3.resource.utils.ClassPreLoader;

import team.unnamed.creative.ResourcePack;
import team.unnamed.creative.lang.Language;
import team.unnamed.creative.serialize.minecraft.MinecraftResourcePackWriter;

@UtilityClass
@Log4j2
public class ServerBootstrap {

    /**
     * Exposed publicly; the monologue glyph lookups below pass it explicitly to ResourceFromJar.
     */
    public final ClassLoader CLASS_LOADER = ServerBootstrap.class.getClassLoader();

    /**
     * preInitialize prints this line by line while server is being initialized. Static fields
     * initialize in declaration order, so it must stay above server, or it would still be null
     * there.
     */
    private final String[] LOGO = {
            "==============================================",
            "Minestom Server Base v3 - by ExampleAuthor",
            "",
            "   8b    d8 .dP\"Y8 88\"\"Yb     88888 ",
            "   88b  d88 `Ybo.\" 88__dP       .dP ",
            "   88YbdP88 o.`Y8b 88\"\"Yb     o `Yb ",
            "   88 YY 88 8bodP' 88oodP     YbodP ",
            "",
            "Minecraft version: 1.21.4 (protocol: 769)",
            "=============================================="
    };

    /**
     * Set before init runs, so a second start call returns at once. If init throws, the flag stays
     * true and later calls also do nothing.
     */
    @Getter
    private boolean started = false;

    /**
     * This initializer runs when the class is first used, so the banner and MinecraftServer.init
     * happen on the first touch of ServerBootstrap, before start's body executes.
     */
    private final MinecraftServer server = preInitialize();

    private MinecraftServer preInitialize() {
        for (String s : LOGO) {
            log.info(s);
        }

        var server = MinecraftServer.init();
        MinecraftServer.setBrandName("Ixsavio");

        return server;
    }

    /**
     * Synchronized together with the started check, so concurrent callers cannot both run init.
     * The whole pipeline finishes before server.start, so listeners, contexts and the compiled
     * pack exist before any client can connect, and onServerStarted fires only after binding.
     */
    public synchronized void start(String address, int port, @NotNull ServerInitializer initializer) {
        if (started) {
            return;
        }

        started = true;

        init(initializer);

        server.start(new InetSocketAddress(address, port));

        initializer.onServerStarted();
    }

    /**
     * Each hook follows the stage it depends on. onDefaultModulesLoaded can rely on the default
     * modules, and onInitializeResources can add to the pack after the default glyphs but before
     * compilation. onResourcePackCompiled gets the same shared pack only after the zip is written.
     */
    private void init(@NotNull ServerInitializer initializer) {
        initializer.onLoad();
        initDefaultModules();
        initializer.onDefaultModulesLoaded();
        initDefaultGlyphs();
        initializer.onInitializeResources(Resources.getResourcePack());
        compileResourcePack();
        initializer.onResourcePackCompiled(Resources.getResourcePack());
    }

    private void initDefaultModules() {
        ItemUtil.init();
        PickableItem.registerEvent();
        initPlayerContextManager();
        initDefaultSkins();
        initDefaultDialogActionsAndConditions();
        NPCClickEvent.init();
        DebugCommands.init();
        initDefaultScripts();
    }

    /**
     * Resources.compile builds the final pack, and the log reports used glyph characters against
     * the size of the glyph range. The zip path is relative to the process working directory.
     */
    private void compileResourcePack() {
        var resourcePack = Resources.compile();
        log.info("Used {}/{} glyphs", GlyphCharacterFactory.countUsedChars(), GlyphCharacterFactory.countCharRange());

        var file = new File("./resource-pack.zip");
        MinecraftResourcePackWriter.minecraft().writeToZipFile(file, resourcePack);
        log.info("Compiled resource pack. File: ./resource-pack.zip");
    }

    /**
     * Runs before onInitializeResources and compileResourcePack, so everything registered here
     * ends up in the compiled pack.
     */
    private void initDefaultGlyphs() {
        // Loading these classes now, ahead of compilation, means any setup they do on class
        // initialization happens before the pack is built.
        ClassPreLoader.preload(BlackScreen.class);
        ClassPreLoader.preload(Navigators.class);
        ClassPreLoader.preload(KeyedBossBars.class);

        // The monologue lookups pass CLASS_LOADER explicitly, while the dialogue lookups below use
        // the single-argument ResourceFromJar.of overload.
        MonologueResources.registerAvatar("default", ResourceFromJar.of(CLASS_LOADER, "glyphs/monologue/default_avatar.png"));
        MonologueResources.registerFrame("default", ResourceFromJar.of(CLASS_LOADER, "glyphs/monologue/avatar_frame.png"));

        DialogueResources.registerAvatar("default", ResourceFromJar.of("glyphs/dialogue/default_avatar.png"));
        DialogueResources.registerAvatarFrame("default", ResourceFromJar.of("glyphs/dialogue/avatar_frame.png"));
        DialogueResources.registerScrollUp("default", ResourceFromJar.of("glyphs/dialogue/scroll_phrase_up_button.png"));
        DialogueResources.registerScrollDown("default", ResourceFromJar.of("glyphs/dialogue/scroll_phrase_down_button.png"));
        DialogueResources.registerBackground("default", ResourceFromJar.of("glyphs/dialogue/background.png"));
        DialogueResources.registerSubstrate("default", ResourceFromJar.of("glyphs/dialogue/phrase_substrate.png"));
        DialogueResources.registerActiveTextField("default", ResourceFromJar.of("glyphs/dialogue/answer_active_text_field.png"));
        DialogueResources.registerNotActiveTextField("default", ResourceFromJar.of("glyphs/dialogue/answer_not_active_text_field.png"));
        // There are four answer-button textures, keyed default1 through default4 rather than under
        // a single default.
        DialogueResources.registerButton("default1", ResourceFromJar.of("glyphs/dialogue/answer_button_active_1.png"));
        DialogueResources.registerButton("default2", ResourceFromJar.of("glyphs/dialogue/answer_button_active_2.png"));
        DialogueResources.registerButton("default3", ResourceFromJar.of("glyphs/dialogue/answer_button_active_3.png"));
        DialogueResources.registerButton("default4", ResourceFromJar.of("glyphs/dialogue/answer_button_active_4.png"));

        initDialogueFont();
        initLocales();
    }

    /**
     * Builds fifteen font providers, all with 8 lines, at offsets that step by 9 within three
     * runs: -28 to -82 (seven values), then -122 to -149 and -170 to -197 (four each). Adding or
     * removing an offset changes which providers the compiled pack contains.
     */
    private void initDialogueFont() {
        int lines = 8;

        MinecraftFont.compileFontProvider(lines, -28);
        MinecraftFont.compileFontProvider(lines, -37);
        MinecraftFont.compileFontProvider(lines, -46);
        MinecraftFont.compileFontProvider(lines, -55);
        MinecraftFont.compileFontProvider(lines, -64);
        MinecraftFont.compileFontProvider(lines, -73);
        MinecraftFont.compileFontProvider(lines, -82);
        MinecraftFont.compileFontProvider(lines, -122);
        MinecraftFont.compileFontProvider(lines, -131);
        MinecraftFont.compileFontProvider(lines, -140);
        MinecraftFont.compileFontProvider(lines, -149);
        MinecraftFont.compileFontProvider(lines, -170);
        MinecraftFont.compileFontProvider(lines, -179);
        MinecraftFont.compileFontProvider(lines, -188);
        MinecraftFont.compileFontProvider(lines, -197);
    }

    /**
     * Overrides the vanilla container.inventory translation with a single space for both en_us and
     * ru_ru, so the inventory title renders blank; both languages share one map instance.
     */
    private void initLocales() {
        var map = new HashMap<String, String>();
        map.put("container.inventory", " ");

        for (var code: List.of("en_us", "ru_ru")) {
            Resources.getResourcePack().language(Language.language(Key.key("minecraft", code), map));
        }
    }

    /**
     * The provider is installed first, so every player created afterwards comes from
     * PlayerContextManager.create. The listeners below cast to MsbPlayer unconditionally and would
     * throw ClassCastException if another provider replaced this one.
     */
    private void initPlayerContextManager() {
        MinecraftServer.getConnectionManager().setPlayerProvider(PlayerContextManager::create);

        MinecraftServer.getGlobalEventHandler()
                .addListener(AsyncPlayerConfigurationEvent.class, event -> {
                    var player = (MsbPlayer) event.getPlayer();
                    log.info("Connected player '{}' (uuid: {}, address: {})", player.getUsername(), player.getUuid(), player.getPlayerConnection().getRemoteAddress());

                    // Contexts are created during configuration, before the player spawns.
                    player.initContexts();
                })
                .addListener(PlayerSpawnEvent.class, event -> {
                    var player = (MsbPlayer) event.getPlayer();

                    // Only the first spawn signals the contexts; later spawns, for example after
                    // an instance change, do not repeat it.
                    if (event.isFirstSpawn()) {
                        player.emitSpawnSignalForContexts();
                    }
                })
                .addListener(PlayerDisconnectEvent.class, event -> {
                    var player = (MsbPlayer) event.getPlayer();
                    log.info("Disconnected player '{}' (uuid: {}, address: {})", player.getUsername(), player.getUuid(), player.getPlayerConnection().getRemoteAddress());

                    // Releases the contexts created by initContexts.
                    player.disposeContexts();
                });

        // Six context types are registered, each with a constructor reference. This happens before
        // the server starts listening, so they are in place before initContexts first runs.
        PlayerContextManager.registerContext(KeyedBossBarContext.class, KeyedBossBarContext::new);
        PlayerContextManager.registerContext(NavigatorContext.class, NavigatorContext::new);
        PlayerContextManager.registerContext(TalksContext.class, TalksContext::new);
        PlayerContextManager.registerContext(DebugParamsContext.class, DebugParamsContext::new);
        PlayerContextManager.registerContext(PlayerScriptContext.class, PlayerScriptContext::new);
        PlayerContextManager.registerContext(PlayerQuestContext.class, PlayerQuestContext::new);
    }

    private void initDefaultSkins() {
        SkinStorage.loadSkin(SkinStorage.DEFAULT, ResourceFromJar.of("skins/default.msb3skin"));
    }

    /**
     * DialogRegistry resolves these handlers by their string keys, so renaming a key changes the
     * name they are found under.
     */
    private void initDefaultDialogActionsAndConditions() {
        DialogRegistry.registerActionHandler("close", new CloseDialogActionHandler());
        DialogRegistry.registerActionHandler("dialog", new DialogDialogActionHandler());
        DialogRegistry.registerActionHandler("script", new ScriptDialogActionHandler());

        DialogRegistry.registerConditionHandler("always", new AlwaysDialogConditionHandler());
        DialogRegistry.registerConditionHandler("never", new NeverDialogConditionHandler());
    }

    /**
     * Registers constructor references, so the registry receives factories rather than shared
     * script instances.
     */
    private void initDefaultScripts() {
        ScriptRegistry.register(HelloWorldScript::new);
        ScriptRegistry.register(SpawnTestActorScript::new);
    }

}
