/*
 * Holds the fixed set of visuals, texts, colours and a scroll callback that a dialogue screen is
 * drawn with, and provides a nested builder to make it. Callers get a Builder from builder() or
 * copy an existing theme with toBuilder(), call setters in any order, then call build(). build()
 * fills each field that is still null with a default and passes every field to the private
 * constructor. Background, substrate and glyph defaults are looked up in DialogueResources, while
 * the text, colour and sound defaults are created in place. Lombok generates the getters through
 * which a finished theme is read.
 */
package ru.ixsavio.msb3.api.ui.dialogue;

import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.minestom.server.entity.Player;
import net.minestom.server.sound.SoundEvent;

import ru.ixsavio.msb3.api.resource.DialogueResources;
import ru.ixsavio.msb3.api.resource.dialog.Background;
import ru.ixsavio.msb3.api.resource.dialog.Button;
import ru.ixsavio.msb3.api.resource.dialog.ButtonNumber;
import ru.ixsavio.msb3.api.resource.dialog.Substrate;
import ru.ixsavio.msb3.api.resource.dialog.TextField;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;

import static ru.ixsavio.msb3.api.resource.dialog.ButtonNumber.BUTTON_1;
import static ru.ixsavio.msb3.api.resource.dialog.ButtonNumber.BUTTON_2;
import static ru.ixsavio.msb3.api.resource.dialog.ButtonNumber.BUTTON_3;
import static ru.ixsavio.msb3.api.resource.dialog.ButtonNumber.BUTTON_4;

/**
 * Every field is final and set only by the private Lombok constructor, so a theme cannot change
 * after build(). That constructor takes its arguments in field declaration order, and toBuilder()
 * and build() pass them in that order. Many neighbouring fields share a type, so a swapped
 * argument would still compile.
 */
@Log4j2
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class DialogueTheme {

    private final Background background;
    private final Substrate substrate;

    private final GlyphImage avatar;
    private final GlyphImage avatarFrame;
    private final GlyphImage scrollTextUp;
    private final GlyphImage scrollTextDown;

    /**
     * There is one glyph per answer slot, and the active and inactive variants are stored
     * separately for each of the four button numbers.
     */
    private final GlyphImage activeTextField1;
    private final GlyphImage activeTextField2;
    private final GlyphImage activeTextField3;
    private final GlyphImage activeTextField4;
    private final GlyphImage notActiveTextField1;
    private final GlyphImage notActiveTextField2;
    private final GlyphImage notActiveTextField3;
    private final GlyphImage notActiveTextField4;

    /**
     * Each button glyph is extracted for its own slot number by setButton.
     */
    private final GlyphImage button1;
    private final GlyphImage button2;
    private final GlyphImage button3;
    private final GlyphImage button4;

    private final Component textScrollUp;
    private final Component textScrollDown;
    private final Component textPrefixAnswer;
    private final TextColor colorAnswerItemText;
    private final TextColor colorText;
    private final TextColor colorAnswerText1;
    private final TextColor colorAnswerText2;
    private final TextColor colorAnswerText3;
    private final TextColor colorAnswerText4;
    /**
     * This callback receives a player, and build() defaults it to a page-turn sound.
     */
    private final Consumer<Player> onScrollText;

    /**
     * Copies every current value into a fresh builder through its private all-args constructor.
     * The copy can be changed and rebuilt without affecting this theme. A field added to the class
     * must also be added here, in the same position.
     */
    public Builder toBuilder() {
        return new Builder(background, substrate, avatar, avatarFrame, scrollTextUp, scrollTextDown,
                activeTextField1, activeTextField2, activeTextField3, activeTextField4,
                notActiveTextField1, notActiveTextField2, notActiveTextField3, notActiveTextField4,
                button1, button2, button3, button4, textScrollUp, textScrollDown, textPrefixAnswer,
                colorAnswerItemText, colorText, colorAnswerText1, colorAnswerText2, colorAnswerText3, colorAnswerText4,
                onScrollText);
    }

    /**
     * Starts with every field null, so build() supplies a default for anything the caller leaves
     * unset.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A mutable mirror of the theme's fields, with the same names and order. Its all-args
     * constructor is private and is reached only through toBuilder().
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Builder {
        private Background background;
        private Substrate substrate;

        private GlyphImage avatar;
        private GlyphImage avatarFrame;
        private GlyphImage scrollTextUp;
        private GlyphImage scrollTextDown;

        private GlyphImage activeTextField1;
        private GlyphImage activeTextField2;
        private GlyphImage activeTextField3;
        private GlyphImage activeTextField4;
        private GlyphImage notActiveTextField1;
        private GlyphImage notActiveTextField2;
        private GlyphImage notActiveTextField3;
        private GlyphImage notActiveTextField4;

        private GlyphImage button1;
        private GlyphImage button2;
        private GlyphImage button3;
        private GlyphImage button4;

        private Component textScrollUp;
        private Component textScrollDown;
        private Component textPrefixAnswer;
        private TextColor colorAnswerItemText;
        private TextColor colorText;
        private TextColor colorAnswerText1;
        private TextColor colorAnswerText2;
        private TextColor colorAnswerText3;
        private TextColor colorAnswerText4;
        private Consumer<Player> onScrollText;

        /**
         * Reached through builder(); all fields start null.
         */
        private Builder() {}

        /**
         * Each null check calls the public setter, so the builder itself keeps the defaults it
         * chose and a second build() reuses them. A field that was explicitly set to null is
         * treated as unset and receives its default too. Any resource lookup that comes back empty
         * makes orElseThrow throw NoSuchElementException, and no theme is produced.
         */
        public DialogueTheme build() {
            if (background == null) setBackground(DialogueResources.getBackground("default").orElseThrow());
            if (substrate == null) setSubstrate(DialogueResources.getSubstrate("default").orElseThrow());
            if (avatar == null) setAvatar(DialogueResources.getAvatar("default").orElseThrow());
            if (avatarFrame == null) setAvatarFrame(DialogueResources.getAvatarFrame("default").orElseThrow());
            if (scrollTextUp == null) setScrollTextUp(DialogueResources.getScrollUp("default").orElseThrow());
            if (scrollTextDown == null) setScrollTextDown(DialogueResources.getScrollDown("default").orElseThrow());

            // All four active slots read the same "default" text field resource.
            // setActiveTextField then extracts the glyph for each button number from it, so the
            // four slots can still differ.
            if (activeTextField1 == null)
                setActiveTextField(BUTTON_1, DialogueResources.getActiveTextField("default").orElseThrow());
            if (activeTextField2 == null)
                setActiveTextField(BUTTON_2, DialogueResources.getActiveTextField("default").orElseThrow());
            if (activeTextField3 == null)
                setActiveTextField(BUTTON_3, DialogueResources.getActiveTextField("default").orElseThrow());
            if (activeTextField4 == null)
                setActiveTextField(BUTTON_4, DialogueResources.getActiveTextField("default").orElseThrow());

            // The inactive slots follow the same pattern, using the single "default" inactive text
            // field resource.
            if (notActiveTextField1 == null)
                setNotActiveTextField(BUTTON_1, DialogueResources.getNotActiveTextField("default").orElseThrow());
            if (notActiveTextField2 == null)
                setNotActiveTextField(BUTTON_2, DialogueResources.getNotActiveTextField("default").orElseThrow());
            if (notActiveTextField3 == null)
                setNotActiveTextField(BUTTON_3, DialogueResources.getNotActiveTextField("default").orElseThrow());
            if (notActiveTextField4 == null)
                setNotActiveTextField(BUTTON_4, DialogueResources.getNotActiveTextField("default").orElseThrow());

            // Unlike the text fields, each button slot looks up its own resource key, from
            // "default1" to "default4", before the glyph for that number is extracted.
            if (button1 == null) setButton(BUTTON_1, DialogueResources.getButton("default1").orElseThrow());
            if (button2 == null) setButton(BUTTON_2, DialogueResources.getButton("default2").orElseThrow());
            if (button3 == null) setButton(BUTTON_3, DialogueResources.getButton("default3").orElseThrow());
            if (button4 == null) setButton(BUTTON_4, DialogueResources.getButton("default4").orElseThrow());

            // The default hint is built from two yellow text components appended directly, with no
            // separator added between them.
            if (textScrollUp == null) setTextScrollUp(Component.text().append(Component.text("Нажмите сюда чтобы пролистать", NamedTextColor.YELLOW)).append(Component.text("текст диалога вверх.", NamedTextColor.YELLOW)).build());
            if (textScrollDown == null) setTextScrollDown(Component.text().append(Component.text("Нажмите сюда чтобы пролистать", NamedTextColor.YELLOW)).append(Component.text("текст диалога вниз.", NamedTextColor.YELLOW)).build());
            // The default prefix is two grey components followed by a single-space component.
            if (textPrefixAnswer == null) setTextPrefixAnswer(Component.text().append(Component.text("Нажмите сюда, чтобы выбрать", NamedTextColor.GRAY)).append(Component.text("этот вариант ответа:", NamedTextColor.GRAY)).append(Component.text(" ")).build());
            if (colorAnswerItemText == null) setColorAnswerItemText(NamedTextColor.WHITE);
            // The main text colour and all four answer colours default to black, given as a hex
            // string.
            if (colorText == null) setColorText(TextColor.fromHexString("#000000"));
            if (colorAnswerText1 == null) setColorAnswerText(BUTTON_1, TextColor.fromHexString("#000000"));
            if (colorAnswerText2 == null) setColorAnswerText(BUTTON_2, TextColor.fromHexString("#000000"));
            if (colorAnswerText3 == null) setColorAnswerText(BUTTON_3, TextColor.fromHexString("#000000"));
            if (colorAnswerText4 == null) setColorAnswerText(BUTTON_4, TextColor.fromHexString("#000000"));
            // The default callback plays the book page-turn sound from the neutral source at
            // volume 1 and pitch 0.7, to the player passed in.
            if (onScrollText == null) setOnScrollText((player) -> {
                final Sound sound = Sound.sound(SoundEvent.ITEM_BOOK_PAGE_TURN, Sound.Source.NEUTRAL, 1f, 0.7f);
                player.playSound(sound);
            });

            // By this point every field has either been set by the caller or filled with a
            // default. The arguments must follow the theme's field declaration order.
            return new DialogueTheme(background, substrate, avatar, avatarFrame, scrollTextUp, scrollTextDown,
                    activeTextField1, activeTextField2, activeTextField3, activeTextField4,
                    notActiveTextField1, notActiveTextField2, notActiveTextField3, notActiveTextField4,
                    button1, button2, button3, button4, textScrollUp, textScrollDown, textPrefixAnswer,
                    colorAnswerItemText, colorText, colorAnswerText1, colorAnswerText2, colorAnswerText3, colorAnswerText4,
                    onScrollText);
        }

        public Builder setBackground(Background background) {
            this.background = background;
            return this;
        }

        public Builder setSubstrate(Substrate substrate) {
            this.substrate = substrate;
            return this;
        }

        public Builder setAvatar(GlyphImage avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder setAvatarFrame(GlyphImage avatarFrame) {
            this.avatarFrame = avatarFrame;
            return this;
        }

        public Builder setScrollTextUp(GlyphImage scrollTextUp) {
            this.scrollTextUp = scrollTextUp;
            return this;
        }

        public Builder setScrollTextDown(GlyphImage scrollTextDown) {
            this.scrollTextDown = scrollTextDown;
            return this;
        }

        /**
         * Stores field.get(number), the glyph for that button, in the slot for the same number. A
         * null number makes the enum switch throw NullPointerException. A null field throws when
         * get is called on it.
         */
        public Builder setActiveTextField(ButtonNumber number, TextField field) {
            switch (number) {
                case BUTTON_1 -> activeTextField1 = field.get(number);
                case BUTTON_2 -> activeTextField2 = field.get(number);
                case BUTTON_3 -> activeTextField3 = field.get(number);
                case BUTTON_4 -> activeTextField4 = field.get(number);
            }
            return this;
        }

        /**
         * This works the same way as setActiveTextField, but fills the inactive slots.
         */
        public Builder setNotActiveTextField(ButtonNumber number, TextField field) {
            switch (number) {
                case BUTTON_1 -> notActiveTextField1 = field.get(number);
                case BUTTON_2 -> notActiveTextField2 = field.get(number);
                case BUTTON_3 -> notActiveTextField3 = field.get(number);
                case BUTTON_4 -> notActiveTextField4 = field.get(number);
            }
            return this;
        }

        /**
         * Extracts the glyph for the given number from the button resource. For example, BUTTON_3
         * stores button.get(BUTTON_3) into button3.
         */
        public Builder setButton(ButtonNumber number, Button button) {
            switch (number) {
                case BUTTON_1 -> button1 = button.get(number);
                case BUTTON_2 -> button2 = button.get(number);
                case BUTTON_3 -> button3 = button.get(number);
                case BUTTON_4 -> button4 = button.get(number);
            }
            return this;
        }

        public Builder setTextScrollUp(Component text) {
            this.textScrollUp = text;
            return this;
        }

        public Builder setTextScrollDown(Component text) {
            this.textScrollDown = text;
            return this;
        }

        public Builder setTextPrefixAnswer(Component text) {
            this.textPrefixAnswer = text;
            return this;
        }

        public Builder setColorAnswerItemText(TextColor color) {
            colorAnswerItemText = color;
            return this;
        }

        public Builder setColorText(TextColor color) {
            colorText = color;
            return this;
        }

        /**
         * Passing null here makes build() put back the default page-turn sound.
         */
        public Builder setOnScrollText(Consumer<Player> onScrollText) {
            this.onScrollText = onScrollText;
            return this;
        }

        /**
         * The colour is stored as given, without any per-number extraction. A null buttonNumber
         * throws NullPointerException from the switch.
         */
        public Builder setColorAnswerText(ButtonNumber buttonNumber, TextColor color) {
            switch (buttonNumber) {
                case BUTTON_1 -> colorAnswerText1 = color;
                case BUTTON_2 -> colorAnswerText2 = color;
                case BUTTON_3 -> colorAnswerText3 = color;
                case BUTTON_4 -> colorAnswerText4 = color;
            }
            return this;
        }

    }
}
