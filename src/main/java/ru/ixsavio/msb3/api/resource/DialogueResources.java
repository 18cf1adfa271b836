/*
 * Keeps per-identifier registries of dialogue GUI glyphs. Each register method turns a Writable
 * image into one or more GlyphImage objects through Resources.createGlyph, using a key in the msb3
 * namespace and the height and y of the matching GlyphPositions entry, then stores the result in a
 * static HashMap. The get methods read those same maps and wrap the value in Optional, so a caller
 * sees empty until the matching register method has run for that identifier. Background and
 * substrate images are first decoded with ImageIO and cut into pieces, and each piece becomes its
 * own glyph inside a composite type.
 */
package ru.ixsavio.msb3.api.resource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.key.Key;

import ru.ixsavio.msb3.api.resource.dialog.Background;
import ru.ixsavio.msb3.api.resource.dialog.Button;
import ru.ixsavio.msb3.api.resource.dialog.GlyphPositions;
import ru.ixsavio.msb3.api.resource.dialog.Substrate;
import ru.ixsavio.msb3.api.resource.dialog.TextField;
import ru.ixsavio.msb3.resource.Resources;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;
import ru.ixsavio.msb3.resource.utils.ImageUtils;

import team.unnamed.creative.base.Writable;

@UtilityClass
public class DialogueResources {

    public static final String DEFAULT = "default";

    /**
     * Each map is keyed by the caller's identifier, and put overwrites, so registering the same
     * identifier again replaces the earlier entry.
     */
    private static final Map<String, GlyphImage> avatars = new HashMap<>();
    private static final Map<String, GlyphImage> avatarFrames = new HashMap<>();
    private static final Map<String, GlyphImage> scrollUp = new HashMap<>();
    private static final Map<String, GlyphImage> scrollDown = new HashMap<>();
    private static final Map<String, Background> backgrounds = new HashMap<>();
    private static final Map<String, Substrate> substrates = new HashMap<>();
    private static final Map<String, Button> buttons = new HashMap<>();
    /**
     * Active and inactive text fields live in separate maps and use different key paths, so one
     * identifier can hold both states at once.
     */
    private static final Map<String, TextField> activeFields = new HashMap<>();
    private static final Map<String, TextField> notActiveFields = new HashMap<>();

    /**
     * The key path embeds the identifier, so identifier "npc" gives the key
     * msb3:dialogue/avatar/npc; height and y come from GlyphPositions.avatar.
     */
    public static void registerAvatar(String identifier, Writable writable) {
        avatars.put(identifier, Resources.createGlyph(
                Key.key("msb3", "dialogue/avatar/" + identifier),
                writable,
                GlyphPositions.avatar.height(),
                GlyphPositions.avatar.y()
        ));
    }

    /**
     * The frame uses its own frameHeight but is placed at the avatar's y plus frameBorderSize, so
     * its offset is derived from the avatar's position and changing avatar.y() moves both.
     */
    public static void registerAvatarFrame(String identifier, Writable writable) {
        avatarFrames.put(identifier, Resources.createGlyph(
                Key.key("msb3", "dialogue/avatar_frame/" + identifier),
                writable,
                GlyphPositions.avatar.frameHeight(),
                GlyphPositions.avatar.y() + GlyphPositions.avatar.frameBorderSize()
        ));
    }

    /**
     * Up and down arrows share the same height and buttonY and differ only in key path and target
     * map.
     */
    public static void registerScrollUp(String identifier, Writable writable) {
        scrollUp.put(identifier, Resources.createGlyph(
                Key.key("msb3", "dialogue/scroll_up/" + identifier),
                writable,
                GlyphPositions.scrollPhraseButton.height(),
                GlyphPositions.scrollPhraseButton.buttonY()
        ));
    }

    public static void registerScrollDown(String identifier, Writable writable) {
        scrollDown.put(identifier, Resources.createGlyph(
                Key.key("msb3", "dialogue/scroll_down/" + identifier),
                writable,
                GlyphPositions.scrollPhraseButton.height(),
                GlyphPositions.scrollPhraseButton.buttonY()
        ));
    }

    /**
     * Registers the image as four quarter glyphs, each given half of guiBackground.height() as its
     * height; the top two go at topPartsY and the bottom two at bottomPartsY.
     */
    public static void registerBackground(String identifier, Writable writable) {
        final Writable part1, part2, part3, part4;

        // The background is split into four quarters, each registered as its own glyph
        try(ByteArrayInputStream stream = new ByteArrayInputStream(writable.toByteArray())) {
            // An IOException while reading the bytes is rethrown as RuntimeException, so
            // registration fails loudly instead of storing a partial background.
            BufferedImage image = ImageIO.read(stream);

            int w = image.getWidth();
            int h = image.getHeight();

            // Sizes use integer division, so an odd dimension loses its last pixel column or row:
            // a 257x129 image yields four 128x64 quarters, and column 256 and row 128 are dropped.
            // The order is top-left, top-right, bottom-left, bottom-right, matching the __1 to __4
            // key suffixes and the Background constructor order.
            part1 = ImageUtils.imageToWritable(image.getSubimage(0, 0, w / 2, h / 2));
            part2 = ImageUtils.imageToWritable(image.getSubimage(w / 2, 0, w / 2, h / 2));
            part3 = ImageUtils.imageToWritable(image.getSubimage(0, h / 2, w / 2, h / 2));
            part4 = ImageUtils.imageToWritable(image.getSubimage(w / 2, h / 2, w / 2, h / 2));

        } catch(IOException ex) {throw new RuntimeException(ex);}

        // The __N suffix keeps the four quarter keys distinct for the same identifier.
        var glyph1 = Resources.createGlyph(
                Key.key("msb3", "dialogue/background/" + identifier + "__1"),
                part1,
                GlyphPositions.guiBackground.height() / 2,
                GlyphPositions.guiBackground.topPartsY()
        );

        var glyph2 = Resources.createGlyph(
                Key.key("msb3", "dialogue/background/" + identifier + "__2"),
                part2,
                GlyphPositions.guiBackground.height() / 2,
                GlyphPositions.guiBackground.topPartsY()
        );

        var glyph3 = Resources.createGlyph(
                Key.key("msb3", "dialogue/background/" + identifier + "__3"),
                part3,
                GlyphPositions.guiBackground.height() / 2,
                GlyphPositions.guiBackground.bottomPartsY()
        );

        var glyph4 = Resources.createGlyph(
                Key.key("msb3", "dialogue/background/" + identifier + "__4"),
                part4,
                GlyphPositions.guiBackground.height() / 2,
                GlyphPositions.guiBackground.bottomPartsY()
        );

        // The map is written only after all four glyphs are built, so a failure in decoding or
        // glyph creation leaves any earlier entry for this identifier unchanged.
        backgrounds.put(identifier, new Background(glyph1, glyph2, glyph3, glyph4));
    }

    /**
     * Splits the image into left and right halves at full height, both using phraseSubstrate's
     * height and y, with __1 for the left and __2 for the right; an odd width drops the last
     * column, e.g. 201 pixels wide gives two 100-wide halves.
     */
    public static void registerSubstrate(String identifier, Writable writable) {
        final Writable part1, part2;

        // The substrate is split into left and right halves
        try(ByteArrayInputStream stream = new ByteArrayInputStream(writable.toByteArray())) {
            BufferedImage image = ImageIO.read(stream);

            int w = image.getWidth();
            int h = image.getHeight();

            part1 = ImageUtils.imageToWritable(image.getSubimage(0, 0, w / 2, h));
            part2 = ImageUtils.imageToWritable(image.getSubimage(w / 2, 0, w / 2, h));

        } catch(IOException ex) {throw new RuntimeException(ex);}

        var glyph1 = Resources.createGlyph(
                Key.key("msb3", "dialogue/substrate/" + identifier + "__1"),
                part1,
                GlyphPositions.phraseSubstrate.height(),
                GlyphPositions.phraseSubstrate.y()
        );

        var glyph2 = Resources.createGlyph(
                Key.key("msb3", "dialogue/substrate/" + identifier + "__2"),
                part2,
                GlyphPositions.phraseSubstrate.height(),
                GlyphPositions.phraseSubstrate.y()
        );

        substrates.put(identifier, new Substrate(glyph1, glyph2));
    }

    /**
     * All four glyphs are built from the same image under the same key; the first two use
     * topButtonY and the last two use bottomButtonY, and Button receives them in that order.
     */
    public static void registerButton(String identifier, Writable writable) {
        var glyph1 = Resources.createGlyph(
                Key.key("msb3", "dialogue/button/" + identifier),
                writable,
                GlyphPositions.answerButton.height(),
                GlyphPositions.answerButton.topButtonY()
        );
        var glyph2 = Resources.createGlyph(
                Key.key("msb3", "dialogue/button/" + identifier),
                writable,
                GlyphPositions.answerButton.height(),
                GlyphPositions.answerButton.topButtonY()
        );
        var glyph3 = Resources.createGlyph(
                Key.key("msb3", "dialogue/button/" + identifier),
                writable,
                GlyphPositions.answerButton.height(),
                GlyphPositions.answerButton.bottomButtonY()
        );
        var glyph4 = Resources.createGlyph(
                Key.key("msb3", "dialogue/button/" + identifier),
                writable,
                GlyphPositions.answerButton.height(),
                GlyphPositions.answerButton.bottomButtonY()
        );
        buttons.put(identifier, new Button(glyph1, glyph2, glyph3, glyph4));
    }

    /**
     * Follows the same layout as registerButton but uses answerField's height, with topFieldY for
     * the first two glyphs and bottomFieldY for the last two, all under the text_field key path.
     */
    public static void registerActiveTextField(String identifier, Writable writable) {
        var glyph1 = Resources.createGlyph(
                Key.key("msb3", "dialogue/text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.topFieldY()
        );
        var glyph2 = Resources.createGlyph(
                Key.key("msb3", "dialogue/text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.topFieldY()
        );
        var glyph3 = Resources.createGlyph(
                Key.key("msb3", "dialogue/text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.bottomFieldY()
        );
        var glyph4 = Resources.createGlyph(
                Key.key("msb3", "dialogue/text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.bottomFieldY()
        );
        activeFields.put(identifier, new TextField(glyph1, glyph2, glyph3, glyph4));
    }

    /**
     * Mirrors registerActiveTextField, differing only in the inactive_text_field key path and the
     * notActiveFields map, so a field's active and inactive looks can share one identifier.
     */
    public static void registerNotActiveTextField(String identifier, Writable writable) {
        var glyph1 = Resources.createGlyph(
                Key.key("msb3", "dialogue/inactive_text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.topFieldY()
        );
        var glyph2 = Resources.createGlyph(
                Key.key("msb3", "dialogue/inactive_text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.topFieldY()
        );
        var glyph3 = Resources.createGlyph(
                Key.key("msb3", "dialogue/inactive_text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.bottomFieldY()
        );
        var glyph4 = Resources.createGlyph(
                Key.key("msb3", "dialogue/inactive_text_field/" + identifier),
                writable,
                GlyphPositions.answerField.height(),
                GlyphPositions.answerField.bottomFieldY()
        );
        notActiveFields.put(identifier, new TextField(glyph1, glyph2, glyph3, glyph4));
    }

    /**
     * Returns empty when nothing was registered under this identifier.
     */
    public static Optional<GlyphImage> getAvatar(String identifier) {
        return Optional.ofNullable(avatars.get(identifier));
    }

    public static Optional<GlyphImage> getAvatarFrame(String identifier) {
        return Optional.ofNullable(avatarFrames.get(identifier));
    }

    public static Optional<GlyphImage> getScrollUp(String identifier) {
        return Optional.ofNullable(scrollUp.get(identifier));
    }

    public static Optional<GlyphImage> getScrollDown(String identifier) {
        return Optional.ofNullable(scrollDown.get(identifier));
    }

    /**
     * Returns the four-quarter composite built by registerBackground, or empty if that identifier
     * was never registered.
     */
    public static Optional<Background> getBackground(String identifier) {
        return Optional.ofNullable(backgrounds.get(identifier));
    }

    public static Optional<Substrate> getSubstrate(String identifier) {
        return Optional.ofNullable(substrates.get(identifier));
    }

    public static Optional<Button> getButton(String identifier) {
        return Optional.ofNullable(buttons.get(identifier));
    }

    /**
     * Reads only the active map; an identifier registered solely as inactive gives empty here.
     */
    public static Optional<TextField> getActiveTextField(String identifier) {
        return Optional.ofNullable(activeFields.get(identifier));
    }

    public static Optional<TextField> getNotActiveTextField(String identifier) {
        return Optional.ofNullable(notActiveFields.get(identifier));
    }
}
