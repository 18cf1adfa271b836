/*
 * Keeps a process-wide concurrent map from script id to a supplier, so each lookup builds a fresh
 * Script instead of sharing one object.
 */
package ru.ixsavio.msb3.api.script;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ScriptRegistry {

    private static final Map<String, Supplier<Script>> scripts = new ConcurrentHashMap<>();

    /**
     * The supplier is called once to learn the id and again for the error message; putIfAbsent
     * keeps the first registration, so a duplicate id throws and leaves the earlier supplier in
     * place.
     */
    public static void register(Supplier<Script> scriptSupplier) {
        var prev = scripts.putIfAbsent(scriptSupplier.get().getId(), scriptSupplier);

        if (prev != null) {
            throw new IllegalStateException("Script already registered: " + scriptSupplier.get().getId());
        }
    }

    public Optional<Script> findAndCreateScript(String id) {
        return Optional.ofNullable(scripts.get(id))
                .map(Supplier::get);
    }

    /**
     * Returns the map's live key view, so later registrations appear in it without another call.
     */
    public Collection<String> listRegisteredScripts() {
        return scripts.keySet();
    }
}
