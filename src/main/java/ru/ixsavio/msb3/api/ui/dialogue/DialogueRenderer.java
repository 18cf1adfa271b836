/*
 * Shows a dialogue as a six-row chest whose title is one glyph line built from theme images and
 * font-rendered text, and uses the player's own cleared inventory for clickable answer and scroll
 * slots. show() opens the chest, then onOpen backs up and clears the player's inventory, draws
 * everything through rerender and adds close and pre-click listeners to the player's event node.
 * Clicks are matched to actions by a click-type tag stored on each slot item. Closing restores the
 * backed-up items, removes both listeners and then calls the onClose callback. Text, buttons and
 * scrolling change only state, so rerender must be called to show them.
 */
package ru.ixsavio.msb3.api.ui.dialogue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.minestom.server.entity.Player;
import net.minestom.server.event.EventListener;
import net.minestom.server.event.inventory.InventoryCloseEvent;
import net.minestom.server.event.inventory.InventoryPreClickEvent;
import net.minestom.server.inventory.Inventory;
import net.minestom.server.inventory.InventoryType;
import net.minestom.server.item.ItemStack;
import net.minestom.server.tag.Tag;

import org.apache.commons.text.WordUtils;

import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.item.BlankSlotItem;
import ru.ixsavio.msb3.api.item.ItemUtil;
import ru.ixsavio.msb3.api.resource.dialog.ButtonNumber;
import ru.ixsavio.msb3.api.resource.dialog.GlyphPositions;
import ru.ixsavio.msb3.api.resource.dialog.TextureProperties;
import ru.ixsavio.msb3.api.util.StringUtil;
import ru.ixsavio.msb3.resource.glyph.GlyphComponent;
import ru.ixsavio.msb3.resource.glyph.GlyphComponentBuilder;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;
import ru.ixsavio.msb3.resource.glyph.MinecraftFont;

@Log4j2
public class DialogueRenderer extends Inventory {

    public static final int CHEST_GUI_WIDTH = 176;
    /**
     * Holds the ClickType name on each clickable item, and the pre-click listener reads it back
     * with ClickType.valueOf.
     */
    private static final Tag<String> TAG_CLICK_TYPE = Tag.String("msb3_dialogue_click_type");

    private final Player player;

    @Getter @Setter
    private DialogueTheme theme;

    @Getter
    private String text = "";
    /**
     * shifted is the index of the first phrase line shown. lineCount is written only by
     * renderText, so scroll checks use the line count from the last render.
     */
    private int shifted = 0, lineCount = 0;

    /**
     * Text is MiniMessage markup; setButton keeps both maps in step, so a button is present in one
     * only if it is present in the other.
     */
    private final EnumMap<ButtonNumber, String> buttonsText = new EnumMap<>(ButtonNumber.class);
    private final EnumMap<ButtonNumber, Consumer<AnswerClickContext>> onAnswerClick = new EnumMap<>(ButtonNumber.class);

    /**
     * Holds the player's inventory contents while the dialogue is open; null means not yet shown
     * or already restored, and rerender uses it to decide whether slot items may be drawn.
     */
    private ItemStack[] itemBackup;
    private EventListener<InventoryCloseEvent> onCloseListener;
    private EventListener<InventoryPreClickEvent> onClickListener;

    @Getter @Setter
    private OnCloseDialog onClose;

    /**
     * Monitor for lockedExecution; the flag is true while an answer handler runs, so a second
     * answer click during that time is dropped.
     */
    private final Object lockButtonExecution = new Object();
    private volatile boolean lockedExecution = false;

    public DialogueRenderer(Player player, DialogueTheme theme) {
        // The title starts empty and is replaced by the glyph component on every rerender.
        super(InventoryType.CHEST_6_ROW, Component.empty());
        this.player = player;
        this.theme = theme;
    }

    /**
     * Scroll resets to the top so the new text starts at its first line; nothing is redrawn until
     * rerender.
     */
    public void setText(String text) {
        this.text = text;
        shifted = 0;
    }

    /**
     * Moves three lines up, clamped at the top: with shifted 2 it becomes 0.
     */
    public void scrollUp() {
        if (shifted <= 0) return;
        shifted = Math.max(0, shifted - 3);
    }

    /**
     * Moves three lines down, but never past the last full page: with lineCount 10 and four
     * visible lines, shifted 5 becomes min(6, 8) = 6, and at 6 the guard (10 <= 6 + 4) returns.
     */
    public void scrollDown() {
        if (lineCount <= shifted + GlyphPositions.phraseText.maxLines()) return;
        shifted = Math.min(lineCount - GlyphPositions.phraseText.maxLines(), shifted + 3);
    }

    /**
     * The title is always rebuilt, which also refreshes lineCount before the slot conditions below
     * use it.
     */
    public void rerender() {
        setTitle(render());
        if (itemBackup == null) return; // not shown: the player's inventory is not put aside yet

        // Slot numbers below the chest size address the chest; larger ones index the player's
        // inventory at slot minus chest size.
        var slots = GlyphPositions.chestSlotsButtons;

        // Uses the same condition as render's up-arrow, so the clickable area matches the drawn
        // arrow.
        for (var slot: slots.scrollUp()) { //Render scrollUp
            if (shifted != 0) {
                setSlotClickable(slot, null, ClickType.SCROLL_UP);
            } else {
                resetClickableSlot(slot);
            }
        }

        // Same test as the scrollDown guard: clickable only while lines remain below the visible
        // window.
        for (var slot: slots.scrollDown()) { //render scrollDown
            if (lineCount > shifted + GlyphPositions.phraseText.maxLines()) {
                setSlotClickable(slot, null, ClickType.SCROLL_DOWN);
            } else {
                resetClickableSlot(slot);
            }
        }

        // Each answer's slots carry its text, wrapped for the item tooltip, or are cleared when
        // the button is absent.
        for (var slot: slots.answer1()) {
            if (buttonsText.containsKey(ButtonNumber.BUTTON_1)) {
                setSlotClickable(slot, splitAnswerText(buttonsText.get(ButtonNumber.BUTTON_1)), ClickType.ANSWER_1);
            } else {
                resetClickableSlot(slot);
            }
        }
        for (var slot: slots.answer2()) {
            if (buttonsText.containsKey(ButtonNumber.BUTTON_2)) {
                setSlotClickable(slot, splitAnswerText(buttonsText.get(ButtonNumber.BUTTON_2)), ClickType.ANSWER_2);
            } else {
                resetClickableSlot(slot);
            }
        }
        for (var slot: slots.answer3()) {
            if (buttonsText.containsKey(ButtonNumber.BUTTON_3)) {
                setSlotClickable(slot, splitAnswerText(buttonsText.get(ButtonNumber.BUTTON_3)), ClickType.ANSWER_3);
            } else {
                resetClickableSlot(slot);
            }
        }
        for (var slot: slots.answer4()) {
            if (buttonsText.containsKey(ButtonNumber.BUTTON_4)) {
                setSlotClickable(slot, splitAnswerText(buttonsText.get(ButtonNumber.BUTTON_4)), ClickType.ANSWER_4);
            } else {
                resetClickableSlot(slot);
            }
        }
    }

    /**
     * With a 54-slot chest, slot 60 clears player inventory slot 6.
     */
    private void resetClickableSlot(int slot) {
        if (slot < getSize()) {
            setItemStack(slot, ItemStack.AIR);
        } else {
            player.getInventory().setItemStack(slot - getSize(), ItemStack.AIR);
        }
    }

    /**
     * component is read only for answer types, so scroll buttons pass null. The resulting text's
     * children, not its own content, become the item lines.
     */
    private void setSlotClickable(int slot, List<Component> component, ClickType clickType) {
        var item = BlankSlotItem.getItem().builder()
                .set(ItemUtil.TAG_UNDROPPABLE, true)
                .set(TAG_CLICK_TYPE, clickType.name());
        Component text = null;

        switch (clickType) {
            case ANSWER_1, ANSWER_2, ANSWER_3, ANSWER_4 -> {
                text = getTheme().getTextPrefixAnswer();
                // Appending adds each wrapped line as a child after any children the theme prefix
                // already has.
                for (var line: component) text = text.append(line);
            }
            case SCROLL_UP -> {
                text = getTheme().getTextScrollUp();
            }
            case SCROLL_DOWN -> {
                text = getTheme().getTextScrollDown();
            }
        }

        // The first child becomes the item name and the rest its lore, so a theme text with no
        // children fails here.
        var lines = new ArrayList<>(text.children());
        if (lines.isEmpty()) throw new IllegalStateException("Button have zero lines");
        item.customName(lines.removeFirst());
        if (!lines.isEmpty()) item.lore(lines);

        if (slot < getSize()) {
            setItemStack(slot, item.build());
        } else {
            player.getInventory().setItemStack(slot - getSize(), item.build());
        }
    }

    /**
     * If opening or setup throws, onClose(false) undoes whatever part was done, then the player is
     * told, the error logged and rethrown wrapped.
     */
    public void show() {
        try {
            player.openInventory(this);
            onOpen();
        } catch (Exception ex) {
            onClose(false);
            player.sendMessage(Component.text("[ERROR] " + ex.getMessage(), NamedTextColor.RED));
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pass false to also close the chest on the player; true means the player already closed it.
     */
    public void close(boolean closedByPlayer) {
        onClose(closedByPlayer);
    }

    /**
     * Runs under the same monitor as onClose. The inventory is backed up and cleared before
     * rerender so the slot items land in an empty inventory.
     */
    private void onOpen() {
        synchronized (this) {
            itemBackup = player.getInventory().getItemStacks();
            player.getInventory().clear();

            rerender();

            // Reacts to any DialogueRenderer closing on this player's node and closes that
            // renderer as player-closed.
            onCloseListener = EventListener.of(InventoryCloseEvent.class, event -> {
                var openedInventory = event.getInventory();
                if (openedInventory instanceof DialogueRenderer renderer) {
                    renderer.close(true);
                }
            });
            player.eventNode().addListener(onCloseListener);

            // Every click is cancelled so no item can be taken or moved; empty slots do nothing,
            // and any other item is expected to carry the click-type tag.
            onClickListener = EventListener.of(InventoryPreClickEvent.class, event -> {
                var player = event.getPlayer();
                var item = event.getClickedItem();
                event.setCancelled(true);
                if (item.isAir()) return;

                var type = ClickType.valueOf(item.getTag(TAG_CLICK_TYPE));

                switch (type) {
                    case ANSWER_1, ANSWER_2, ANSWER_3, ANSWER_4 -> {
                        // While another answer handler runs the click is ignored.
                        if (!tryLockButtonActionExecution()) return;
                        try {
                            var buttonNumber = type.getButtonNumber();

                            if (onAnswerClick.containsKey(buttonNumber)) {
                                var ctx = new AnswerClickContext(player, this, buttonNumber, buttonsText.get(buttonNumber));
                                onAnswerClick.get(buttonNumber).accept(ctx);
                            }
                        } catch (Exception ex) {
                            // The player receives a debug error message with the exception text,
                            // and the exception is logged.
                            DebugMessage.sendError(player, "Во время обработки нажатия кнопки произошла ошибка: " + ex.getMessage());
                            log.error(ex.getMessage(), ex);
                        } finally {
                            // Released in finally so a throwing handler does not block later
                            // answers.
                            unlockButtonActionExecution();
                        }
                    }
                    // Scrolls, redraws, then runs the theme's scroll callback for the player.
                    case SCROLL_UP -> {
                        scrollUp();
                        rerender();
                        getTheme().getOnScrollText().accept(player);
                    }
                    case SCROLL_DOWN -> {
                        scrollDown();
                        rerender();
                        getTheme().getOnScrollText().accept(player);
                    }
                }
            });
            player.eventNode().addListener(onClickListener);
        }
    }

    /**
     * Does nothing unless onOpen set up state, so a call before opening or after cleanup also
     * skips the callback. Each listener is removed before closeInventory, so the close event that
     * call fires is not handled again here.
     */
    private void onClose(boolean closedByPlayer) {
        synchronized (this) {
            if (onCloseListener == null && itemBackup == null) return;

            if (itemBackup != null) {
                var inv = player.getInventory();
                // Restores by index across the whole backup, overwriting the button items put in
                // the player's inventory.
                for (int i = 0; i < itemBackup.length; i++) {
                    inv.setItemStack(i, itemBackup[i]);
                }
                itemBackup = null;
            }

            if (onCloseListener != null) {
                player.eventNode().removeListener(onCloseListener);
                onCloseListener = null;
            }

            if (onClickListener != null) {
                player.eventNode().removeListener(onClickListener);
                onClickListener = null;
            }

            // A player-initiated close has already closed the chest, so only programmatic closes
            // close it here.
            if (!closedByPlayer) {
                player.closeInventory();
            }
        }

        // Runs outside the monitor with the same closedByPlayer value.
        if (onClose != null) {
            onClose.onClose(closedByPlayer);
        }
    }

    /**
     * Glyphs are appended in drawing order. Background parts 1 and 3 are placed to end at x 90, so
     * a part 80 wide starts at 10, and parts 2 and 4 start at 89. The second substrate half starts
     * halfway across the substrate, and the avatar frame starts 8 left of the avatar.
     */
    private Component render() {
        var builder = new GlyphComponentBuilder();

        builder.append(90 - theme.getBackground().part1().width(), theme.getBackground().part1());
        builder.append(89, theme.getBackground().part2());
        builder.append(90 - theme.getBackground().part3().width(), theme.getBackground().part3());
        builder.append(89, theme.getBackground().part4());
        builder.append(GlyphPositions.phraseSubstrate.x(), theme.getSubstrate().part1());
        builder.append(GlyphPositions.phraseSubstrate.x() + GlyphPositions.phraseSubstrate.width() / 2, theme.getSubstrate().part2());
        builder.append(GlyphPositions.avatar.x() - 8, theme.getAvatarFrame());
        builder.append(GlyphPositions.avatar.x(), theme.getAvatar());

        // Must run before the arrow checks below, since it sets lineCount.
        renderText(builder, shifted);

        if (shifted != 0) {
            builder.append(GlyphPositions.scrollPhraseButton.scrollUpButtonX(), theme.getScrollTextUp());
        }

        if (lineCount > shifted + GlyphPositions.phraseText.maxLines()) {
            builder.append(GlyphPositions.scrollPhraseButton.scrollDownButtonX(), theme.getScrollTextDown());
        }

        // For each button, an even index goes to the left column and an odd one to the right; an
        // index below 2 uses the top-row first-line ascent, otherwise the bottom-row one.
        for (var number: ButtonNumber.values()) {
            if (buttonsText.containsKey(number)) {
                int fieldX = number.getIndex() % 2 == 0 ? GlyphPositions.answerField.leftFieldX() : GlyphPositions.answerField.rightFieldX();
                GlyphImage activeTextField = switch (number) {
                    case BUTTON_1 -> theme.getActiveTextField1();
                    case BUTTON_2 -> theme.getActiveTextField2();
                    case BUTTON_3 -> theme.getActiveTextField3();
                    case BUTTON_4 -> theme.getActiveTextField4();
                };
                builder.append(fieldX, activeTextField);

                int buttonX = number.getIndex() % 2 == 0 ? GlyphPositions.answerButton.leftButtonX() : GlyphPositions.answerButton.rightButtonX();
                GlyphImage buttonImage = switch (number) {
                    case BUTTON_1 -> theme.getButton1();
                    case BUTTON_2 -> theme.getButton2();
                    case BUTTON_3 -> theme.getButton3();
                    case BUTTON_4 -> theme.getButton4();
                };
                builder.append(buttonX, buttonImage);

                var lines = breakIntoLines(buttonsText.get(number), number.getIndex() < 2
                        ? new TextureProperties(GlyphPositions.answerText.fontHeight(), GlyphPositions.answerText.topFirstLineAscent())
                        : new TextureProperties(GlyphPositions.answerText.fontHeight(), GlyphPositions.answerText.bottomFirstLineAscent()),
                        GlyphPositions.answerText.fontHeight(),
                        GlyphPositions.answerText.lineWidth());

                for (int lineIdx = 0; lineIdx < Math.min(lines.size(), GlyphPositions.answerText.maxLines()); lineIdx++) {
                    boolean endWithDots = lineIdx + 1 == GlyphPositions.answerText.maxLines() && lineIdx + 1 != lines.size();
                    var line = lines.get(lineIdx);

                    TextColor colorAnswerText = switch (number) {
                        case BUTTON_1 -> theme.getColorAnswerText1();
                        case BUTTON_2 -> theme.getColorAnswerText2();
                        case BUTTON_3 -> theme.getColorAnswerText3();
                        case BUTTON_4 -> theme.getColorAnswerText4();
                    };

                    builder.setColorTo(colorAnswerText)
                            .append(number.getIndex() % 2 == 0 ? GlyphPositions.answerText.leftLineX() : GlyphPositions.answerText.rightLineX(),
                                    line.toGlyphComponent(line.textureProperties(), 0, endWithDots))
                            .resetColor();
                }
            } else {
                // An absent button shows only its inactive field, with no button image or text.
                int fieldX = number.getIndex() % 2 == 0 ? GlyphPositions.answerField.leftFieldX() : GlyphPositions.answerField.rightFieldX();
                GlyphImage notActiveTextField = switch (number) {
                    case BUTTON_1 -> theme.getNotActiveTextField1();
                    case BUTTON_2 -> theme.getNotActiveTextField2();
                    case BUTTON_3 -> theme.getNotActiveTextField3();
                    case BUTTON_4 -> theme.getNotActiveTextField4();
                };
                builder.append(fieldX, notActiveTextField);
            }
        }

        return builder.build();
    }

    /**
     * Parses the MiniMessage text, splits it to fit maxWidth as measured with the first-line font,
     * and fails when it cannot fit. Each later line's ascent drops by fontHeight + 1: with ascent
     * 10 and fontHeight 8 the lines get 10, 1 and -8.
     */
    private List<TextLine> breakIntoLines(String input, TextureProperties firstLineProperties, int fontHeight, int maxWidth) throws IllegalStateException {
        var resolvedText = MiniMessage.miniMessage().deserialize(input);
        Component[] lines = StringUtil.splitIntoParts(resolvedText, maxWidth, line -> MinecraftFont.translate(firstLineProperties.height(), firstLineProperties.ascent(), line).width());
        if (lines == null) throw new IllegalStateException("Cannot fit text into dialog");

        var textLines = new ArrayList<TextLine>();

        for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
            var text = lines[lineIdx];
            var properties = new TextureProperties(firstLineProperties.height(), firstLineProperties.ascent() - (lineIdx * (fontHeight + 1)));
            // Only each part's own content string is kept for rendering.
            textLines.add(new TextLine(theme, ((TextComponent) text).content(), properties));
        }

        return textLines;
    }

    private void renderText(GlyphComponentBuilder builder, int shift) {
        var textLines = breakIntoLines(text, GlyphPositions.phraseText.firstLineProperties(), GlyphPositions.phraseText.fontHeight(), GlyphPositions.phraseText.lineWidth());
        lineCount = textLines.size();

        for (int lineIdx = shift; lineIdx - shift < Math.min(textLines.size() - shift, GlyphPositions.phraseText.maxLines()); lineIdx++) {
            var line = textLines.get(lineIdx);

            builder.setColorTo(getTheme().getColorText())
                    .append(GlyphPositions.phraseText.lineX(), line.toGlyphComponent(line.textureProperties(),
                            shift, (textLines.size() - lineIdx) > 1 && (lineIdx - shift) == GlyphPositions.phraseText.maxLines() - 1))
                    .resetColor();
        }
    }

    /**
     * Builds the tooltip lines: the text is split on newlines, each piece wrapped at 45
     * characters, and each line styled non-italic in the theme's answer item color inside a
     * style-reset wrapper.
     */
    private List<Component> splitAnswerText(String text) {
        Style style = Style.style()
                .decoration(TextDecoration.ITALIC, false)
                .color(getTheme().getColorAnswerItemText())
                .build();
        var lines = new ArrayList<Component>();

        for (var line: text.split("\n")) {
            for (var subLine: WordUtils.wrap(line, 45, "\n", false).split("\n")) {
                lines.add(Component.text().resetStyle().append(Component.text(subLine, style)).build());
            }
        }

        return lines;
    }

    /**
     * Claims the flag under its monitor and returns false when it is already held.
     */
    private boolean tryLockButtonActionExecution() {
        synchronized (lockButtonExecution) {
            if (lockedExecution) return false;
            lockedExecution = true;
            return true;
        }
    }

    private void unlockButtonActionExecution() {
        synchronized (lockButtonExecution) {
            lockedExecution = false;
        }
    }

    /**
     * Removal is setButton with null text, which drops both the text and the handler.
     */
    public void removeButton(ButtonNumber buttonNumber) {
        setButton(buttonNumber, null, null);
    }

    /**
     * Null text removes the button; otherwise text and handler replace any earlier ones. Changes
     * appear after rerender.
     */
    public void setButton(ButtonNumber buttonNumber, String text, Consumer<AnswerClickContext> onClick) {
        if (text == null) {
            buttonsText.remove(buttonNumber);
            onAnswerClick.remove(buttonNumber);
            return;
        }

        buttonsText.put(buttonNumber, text);
        onAnswerClick.put(buttonNumber, onClick);
    }

    /**
     * Empty when the player has no open inventory or it is not a dialogue.
     */
    public static Optional<DialogueRenderer> getRenderer(Player player) {
        var inv = player.getOpenInventory();
        if (inv == null) return Optional.empty();

        if (inv instanceof DialogueRenderer renderer) return Optional.of(renderer);
        else return Optional.empty();
    }

    /**
     * Links each answer click type to its button; scroll types have no button.
     */
    @Getter
    @RequiredArgsConstructor
    private enum ClickType {
        ANSWER_1(ButtonNumber.BUTTON_1),
        ANSWER_2(ButtonNumber.BUTTON_2),
        ANSWER_3(ButtonNumber.BUTTON_3),
        ANSWER_4(ButtonNumber.BUTTON_4),
        SCROLL_UP(null),
        SCROLL_DOWN(null);

        private final ButtonNumber buttonNumber;
    }

    /**
     * One wrapped line with the ascent breakIntoLines gave it.
     */
    private record TextLine(DialogueTheme theme, String text, TextureProperties textureProperties) {

        public GlyphComponent toGlyphComponent(TextureProperties parentProperties, int lineShift, boolean cutEnding) {
            // The ascent rises by lineShift * (height + 1), moving line shift + k up to the k-th
            // visible position: shift 3 with height 8 adds 27.
            TextureProperties properties = new TextureProperties(parentProperties.height(), parentProperties.ascent() + (lineShift * (textureProperties().height() + 1)));
            Component text = Component.text(this.text);
            if (cutEnding) {
                // Marks a truncated window by replacing the line's ending with " <...>".
                text = StringUtil.cutEnding(text, " <...>");
            }
            return translate(((TextComponent) text).content(), properties);
        }

        private MinecraftFont.Text translate(String text, TextureProperties properties) {
            return MinecraftFont.translate(properties.height(), properties.ascent(), text);
        }
    }
}
