/*
 * Reads dialog definitions written in HOCON, JSON or YAML and registers them as dialogs. Each
 * public reader decodes the writable as UTF-8 text and parses it with the matching Configurate
 * loader. It maps the root node onto DialogsList through the nested config classes. It then hands
 * the result to loadDialogs, which turns every entry into a Dialog with its buttons and conditions
 * and stores it in DialogRegistry. @SneakyThrows lets parse and mapping exceptions escape without
 * being declared.
 */
package ru.ixsavio.msb3.api.dialog.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.configurate.objectmapping.ConfigSerializable;
import org.spongepowered.configurate.gson.GsonConfigurationLoader;
import org.spongepowered.configurate.hocon.HoconConfigurationLoader;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

import ru.ixsavio.msb3.api.dialog.Dialog;
import ru.ixsavio.msb3.api.dialog.DialogButton;
import ru.ixsavio.msb3.api.dialog.DialogCondition;
import ru.ixsavio.msb3.api.dialog.DialogRegistry;

import team.unnamed.creative.base.Writable;

@Log4j2
@UtilityClass
public final class DialogFileProvider {

    @SneakyThrows
    public static void readFromHocon(Writable writable) {
        var root = HoconConfigurationLoader.builder()
                .buildAndLoadString(writable.toUTF8String());

        // A root that maps to null stops here with a NullPointerException before any dialog is
        // stored.
        loadDialogs(Objects.requireNonNull(root.get(DialogsList.class)));
    }

    @SneakyThrows
    public static void readFromJson(Writable writable) {
        var root = GsonConfigurationLoader.builder()
                .buildAndLoadString(writable.toUTF8String());

        loadDialogs(Objects.requireNonNull(root.get(DialogsList.class)));
    }

    @SneakyThrows
    public static void readFromYaml(Writable writable) {
        var root = YamlConfigurationLoader.builder()
                .buildAndLoadString(writable.toUTF8String());

        loadDialogs(Objects.requireNonNull(root.get(DialogsList.class)));
    }

    /**
     * Dialogs are stored one by one as the loop runs, so if a later entry fails a null check, the
     * entries before it are already registered. The dialogs map and each entry's buttons list must
     * be present, because both are iterated directly.
     */
    private static void loadDialogs(@NotNull DialogsList source) {
        for (var entry : source.dialogs.entrySet()) {
            var dialogId = entry.getKey();
            var dialogEntry = entry.getValue();

            var dialog = new Dialog();
            // Key.key parses "namespace:value"; an id without a colon, such as "guide", becomes
            // minecraft:guide, and characters invalid in a key throw.
            dialog.setId(Key.key(dialogId));
            // Text is the only dialog field that is required, and the message names the failing
            // dialog id.
            dialog.setText(Objects.requireNonNull(dialogEntry.text, "Text is null inside dialog "+dialogId));
            dialog.setRememberId(dialogEntry.remember);
            dialog.setThemeId(dialogEntry.theme);

            var buttons = new ArrayList<DialogButton>();

            for (ButtonEntry buttonEntry : dialogEntry.buttons) {
                var button = new DialogButton();
                // A button id is optional and stays unset when absent, while text, action and
                // params are required below.
                if (buttonEntry.id != null) {
                    button.setId(Key.key(buttonEntry.id));
                }
                button.setText(Objects.requireNonNull(buttonEntry.text));
                button.setActionId(Objects.requireNonNull(buttonEntry.action));
                // The params check passes for a missing params key when the config class's
                // empty-map default is kept.
                button.setParams(Objects.requireNonNull(buttonEntry.params));

                var conditions = new ArrayList<DialogCondition>();
                // An empty conditions list gives a button with no conditions; each condition must
                // carry an id and params.
                for (var conditionEntry: buttonEntry.conditions) {
                    var condition = new DialogCondition();
                    condition.setConditionId(Objects.requireNonNull(conditionEntry.id));
                    condition.setParams(Objects.requireNonNull(conditionEntry.params));
                    conditions.add(condition);
                }

                button.setConditions(conditions);
                buttons.add(button);
            }

            dialog.setButtons(buttons);
            DialogRegistry.storeDialog(dialog);
        }
    }

    /**
     * Top-level shape of a dialog file: a map from dialog id string to its definition.
     */
    @ConfigSerializable
    public static class DialogsList {
        @Getter @Setter
        private Map<String, DialogEntry> dialogs;
    }

    /**
     * Definition of one dialog; remember defaults to false and theme to null when they are left
     * out.
     */
    @ConfigSerializable
    public static class DialogEntry {
        @Setter @Getter
        private String text;
        @Setter @Getter
        private boolean remember = false;
        @Setter @Getter
        private String theme = null;
        @Setter @Getter
        private List<ButtonEntry> buttons;

        @Override
        public String toString() {
            // Gives output such as {text=Hi, remember=false, theme=null, buttons=[...]}, with
            // buttons printed through ButtonEntry.toString.
            return "{text=" + text + ", remember=" + remember + ", theme=" + theme + ", buttons=" + buttons + "}";
        }
    }

    /**
     * One button: an optional id, display text, an action id, and string params and conditions
     * that start empty.
     */
    @ConfigSerializable
    public static class ButtonEntry {
        @Setter @Getter
        private String id = null;
        @Setter @Getter
        private String text;
        @Setter @Getter
        private String action;
        @Setter @Getter
        private Map<String, String> params = new HashMap<>();
        @Setter @Getter
        private List<ConditionEntry> conditions = new ArrayList<>();

        @Override
        public String toString() {
            return "{id=" + id + ", text=" + text + ", action=" + action + ", params=" + params + ", conditions="
                    + conditions + "}";
        }
    }

    /**
     * One condition attached to a button: a condition id plus its string params.
     */
    @ConfigSerializable
    public static class ConditionEntry {
        @Setter @Getter
        private String id;
        @Setter @Getter
        private Map<String, String> params = new HashMap<>();

        @Override
        public String toString() {
            return "{id=" + id + ", params=" + params + "}";
        }
    }
}
