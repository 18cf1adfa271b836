/*
 * Holds lookup tables shared by the whole process: dialogs keyed by their Key, and action and
 * condition handlers keyed by string id, plus a player data provider that can be replaced. Callers
 * store or register entries first and look them up later. Every find method returns an empty
 * Optional on a miss instead of throwing.
 */
package ru.ixsavio.msb3.api.dialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;
import lombok.val;

import net.kyori.adventure.key.Key;

import ru.ixsavio.msb3.api.dialog.action.DialogActionHandler;
import ru.ixsavio.msb3.api.dialog.condition.DialogConditionHandler;
import ru.ixsavio.msb3.api.dialog.data.PlayerDataProvider;
import ru.ixsavio.msb3.api.dialog.data.VoidPlayerDataProvider;

@Log4j2
@UtilityClass
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class DialogRegistry {

    /**
     * Keyed by the dialog's own id, so storing another dialog with the same id silently replaces
     * the first.
     */
    private final Map<Key, Dialog> dialogs = new ConcurrentHashMap<>();
    private final Map<String, DialogActionHandler> actionHandlers = new HashMap<>();
    private final Map<String, DialogConditionHandler> conditionHandlers = new HashMap<>();

    /**
     * Starts as a provider that loads empty data and saves nothing, so progress is kept only after
     * a real provider is set here.
     */
    @Getter
    @Setter
    @NonFinal
    private PlayerDataProvider playerDataProvider = new VoidPlayerDataProvider();

    public void storeDialog(Dialog dialog){
        // ConcurrentHashMap rejects null keys, so the id is checked first to fail with a clearer
        // message.
        if(dialog.getId() == null) throw new NullPointerException("Dialog id is null");

        dialogs.put(dialog.getId(), dialog);
    }

    public Optional<Dialog> findDialog(Key key){
        return Optional.ofNullable(dialogs.get(key));
    }

    public void registerActionHandler(String id, DialogActionHandler handler){
        // A later registration under the same id wins, and only a warning is logged.
        val prev = actionHandlers.put(id, handler);
        if(prev != null) log.warn("Duplicate action handler for id '{}'. Removing prev", id);
    }

    public Optional<DialogActionHandler> findActionHandler(String id){
        return Optional.ofNullable(actionHandlers.get(id));
    }

    public void registerConditionHandler(String id, DialogConditionHandler handler){
        val prev = conditionHandlers.put(id, handler);
        if(prev != null) log.warn("Duplicate condition handler for id '{}'. Removing prev", id);
    }

    public Optional<DialogConditionHandler> findConditionHandler(String id){
        return Optional.ofNullable(conditionHandlers.get(id));
    }
}
