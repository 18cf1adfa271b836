/*
 * Keeps item prefabs in a map keyed by identifier. The map is filled through register before the
 * server starts, and lookups such as ItemPrefab.of read it afterwards.
 */
package ru.ixsavio.msb3.api.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import ru.ixsavio.msb3.api.boot.ServerBootstrap;
import ru.ixsavio.msb3.api.item.prefab.ItemPrefab;

@Log4j2
@UtilityClass
public class ItemPrefabManager {

    private static final Map<String, ItemPrefab> prefabs = new HashMap<>();

    /**
     * Throws once ServerBootstrap reports started, and throws on a duplicate identifier instead of
     * replacing the earlier prefab.
     */
    public synchronized void register(ItemPrefab prefab) {
        if (ServerBootstrap.isStarted()) {
            throw new IllegalStateException("Server is already started");
        }

        if (prefabs.containsKey(prefab.getIdentifier())) {
            throw new IllegalArgumentException("Prefab already registered: " + prefab.getIdentifier());
        }

        prefabs.put(prefab.getIdentifier(), prefab);
    }

    /**
     * An unknown identifier gives an empty Optional, never null.
     */
    public Optional<ItemPrefab> getPrefab(String identifier) {
        return Optional.ofNullable(prefabs.get(identifier));
    }
}
