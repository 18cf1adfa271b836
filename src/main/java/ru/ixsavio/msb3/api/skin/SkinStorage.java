/*
 * Keeps loaded skins in a concurrent map keyed by Key and hands out PlayerSkin objects, falling
 * back to the entry under DEFAULT for unknown keys. loadSkin fills the map from JSON resources,
 * existsSkin checks a key, and getSkin reads it. saveSkinToFile writes a player's skin as JSON and
 * does not touch the map.
 */
package ru.ixsavio.msb3.api.skin;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import net.kyori.adventure.key.Key;
import net.minestom.server.entity.PlayerSkin;

import team.unnamed.creative.base.Writable;

@Log4j2
@UtilityClass
public class SkinStorage {

    public final Key DEFAULT = Key.key("msb3", "default");
    private final Map<Key, SkinData> skins = new ConcurrentHashMap<>();

    /**
     * The writer closes before the log line, so the message appears only after a successful write;
     * any failure is wrapped in a RuntimeException.
     */
    public void saveSkinToFile(PlayerSkin skin, File file) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(SkinData.fromSkin(skin).serialize());
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        log.info("Saved skin to {}", file.getAbsolutePath());
    }

    public void loadSkin(Key key, Writable writable) {
        // A repeated key replaces the earlier skin; the clash is only logged as a warning.
        var prev = skins.put(key, SkinData.fromWriteable(writable));

        if (prev != null) {
            log.warn("Detected duplicate skin key: {}", key.asString());
        }
    }

    public boolean existsSkin(Key key) {
        return skins.containsKey(key);
    }

    public PlayerSkin getSkin(Key key) {
        var skin = skins.get(key);

        if (skin == null) {
            log.warn("No skin for key '{}'. Using default", key.asString());
            // Needs a skin loaded under DEFAULT first; without one, skins.get returns null and
            // calling getSkin on it throws NullPointerException.
            return skins.get(DEFAULT).getSkin();
        }

        return skin.getSkin();
    }
}
