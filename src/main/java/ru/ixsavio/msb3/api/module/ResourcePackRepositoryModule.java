/*
 * Serves the zip file resource-pack.zip from the working directory over HTTP and makes every
 * player accept it on first spawn. The first init call hashes the file, starts the pack server at
 * the given address and port, and registers a spawn listener. That listener sends a request
 * pointing at the same address with the same hash. Lombok's SneakyThrows lets checked failures,
 * such as a missing file, propagate unchecked.
 */
package ru.ixsavio.msb3.api.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.UUID;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

import net.kyori.adventure.resource.ResourcePackCallback;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.MinecraftServer;
import net.minestom.server.event.player.PlayerSpawnEvent;

import org.jetbrains.annotations.NotNull;

import team.unnamed.creative.BuiltResourcePack;
import team.unnamed.creative.base.Writable;
import team.unnamed.creative.server.ResourcePackServer;

@UtilityClass
public class ResourcePackRepositoryModule {

    private static boolean used = false;

    @SneakyThrows
    public static synchronized void init(String address, int port) {
        if (used) return;
        used = true;

        var file = new File("./resource-pack.zip");

        // The hash is computed once, so a pack file changed after startup will not match what
        // clients were told.
        String hash = calculateHash(file);
        // One random id per process; all players receive the same pack id until the server
        // restarts.
        UUID uuid = UUID.randomUUID();

        ResourcePackServer server = ResourcePackServer.server()
                .address(address, port)
                .pack(BuiltResourcePack.of(Writable.file(file), hash))
                .build();

        server.start();

        MinecraftServer.getGlobalEventHandler().addListener(PlayerSpawnEvent.class, event -> {
            // Only the first spawn triggers the request, so moving between instances does not
            // resend the pack.
            if (!event.isFirstSpawn()) return;

            event.getPlayer().sendResourcePacks(
                    ResourcePackRequest.resourcePackRequest()
                            .packs(ResourcePackInfo.resourcePackInfo(uuid, URI.create("http://" + address + ":" + port), hash))
                            .replace(false)
                            .prompt(Component.text("Пакет ресурсов необходим для продолжения игры.", NamedTextColor.RED))
                            .required(true)
                            .callback(ResourcePackCallback.noOp())
                            .build()
            );
        });
    }

    @SneakyThrows
    private static @NotNull String calculateHash(@NotNull File file) {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream fis = new FileInputStream(file)) {
            // Reads the whole file into memory before digesting, so memory use grows with the pack
            // size.
            byte[] bytes = fis.readAllBytes();

            String sha1 = byteArray2Hex(digest.digest(bytes));

            return sha1;
        }
    }

    @SuppressWarnings("resource")
    private static @NotNull String byteArray2Hex(byte[] hash){
        Formatter formatter = new Formatter();
        for (byte b : hash){
            // Each byte becomes two lowercase hex digits, with negative bytes printed as their
            // unsigned value; for example, -1 gives ff. A 20-byte SHA-1 digest therefore gives 40
            // characters.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
}
