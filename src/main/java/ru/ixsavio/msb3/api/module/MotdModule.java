/*
 * Sets the server-list description and icon shown to clients that ping the server. Each public
 * overload turns its input into raw image bytes and a component supplier, then delegates to the
 * synchronized byte-array init. Only the first call to that init registers the ping listener.
 */
package ru.ixsavio.msb3.api.module;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.minestom.server.MinecraftServer;
import net.minestom.server.event.server.ServerListPingEvent;

public class MotdModule {

    private static boolean used = false;

    private MotdModule() {}

    public static void init(String internalResourceFile, String minimessage) {
        var component = MiniMessage.miniMessage().deserialize(minimessage);

        // The classpath bytes are passed through as-is, so the resource must already be a PNG to
        // match the data URI prefix.
        try (var res = MotdModule.class.getClassLoader().getResourceAsStream(internalResourceFile)) {
            assert res != null;

            init(res.readAllBytes(), () -> component);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void init(File icon, String minimessage) {
        var component = MiniMessage.miniMessage().deserialize(minimessage);

        init(icon, () -> component);
    }

    public static void init(File icon, Supplier<Component> serverName) {
        try {
            // Decoding and writing back with ImageIO converts any image format ImageIO reads into
            // PNG bytes.
            BufferedImage image = ImageIO.read(icon);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);

            init(baos.toByteArray(), serverName);

            baos.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The supplier is called on every ping, so the description can change at runtime; the icon
     * bytes stay fixed.
     */
    public static synchronized void init(byte[] imageBytes, Supplier<Component> serverName) {
        if (used) return;
        used = true;

        MinecraftServer.getGlobalEventHandler().addListener(ServerListPingEvent.class, event -> {
            final var response = event.getResponseData();
            response.setDescription(serverName.get());
            response.setFavicon(favicon(imageBytes));
        });
    }

    private static String favicon(byte[] bytes) {
        // The bytes are re-encoded as Base64 on each ping and wrapped in a PNG data URI.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
    }
}
