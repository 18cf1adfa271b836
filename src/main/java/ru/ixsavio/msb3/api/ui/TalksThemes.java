package ru.ixsavio.msb3.api.ui;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

import ru.ixsavio.msb3.api.ui.dialogue.DialogueTheme;

/**
 * Dialogue themes by the id a dialog names in its {@code theme}
 */
@UtilityClass
public class TalksThemes {

    private final Map<String, DialogueTheme> dialogueThemes = new ConcurrentHashMap<>();

    /**
     * Replaces any theme already under the id; ConcurrentHashMap rejects a null id or theme.
     */
    public void registerDialogueTheme(String id, DialogueTheme theme) {
        dialogueThemes.put(id, theme);
    }

    /**
     * Empty when nothing is registered under the id.
     */
    public Optional<DialogueTheme> getDialogueTheme(String id) {
        return Optional.ofNullable(dialogueThemes.get(id));
    }
}
