/*
 * Gathers fixed layout numbers for a dialog screen into shared constants, one small record per
 * screen element giving its offsets, widths, heights and text metrics. Lombok's UtilityClass makes
 * every field static and the class impossible to instantiate, so callers read these values as
 * GlyphPositions.avatar and the like. Two records derive further values from their own fields
 * rather than storing them.
 */
package ru.ixsavio.msb3.api.resource.dialog;

import lombok.experimental.UtilityClass;

@UtilityClass
public class GlyphPositions {

    public final GuiBackground guiBackground = new GuiBackground(35, -96, 262);
    public final PhraseText phraseText = new PhraseText(11, -11, 340, 8, 8);
    public final PhraseSubstrate phraseSubstrate = new PhraseSubstrate(-24, 19, 356, 116);
    public final Avatar avatar = new Avatar(-144, 11, 100, 116);
    public final AnswerText answerText = new AnswerText(175, 4, 8, -145, 149, -122, -170);
    public final AnswerField answerField = new AnswerField(-117, -165, -153, 141, 44);
    public final AnswerButton answerButton = new AnswerButton(-124, -182, 41, 97, 20);
    public final ScrollPhraseButton scrollPhraseButton = new ScrollPhraseButton(0, 126, -100, 10);
    /**
     * Each argument is a two-element array of slot numbers; arrays stay mutable, so a write to one
     * is seen by every reader of this shared constant.
     */
    public final ChestSlotsButtons chestSlotsButtons = new ChestSlotsButtons(
            new int[]{45, 46},
            new int[]{52, 53},
            new int[]{65, 66},
            new int[]{68, 69},
            new int[]{56, 57},
            new int[]{59, 60}
    );

    public record GuiBackground (int topPartsY, int bottomPartsY, int height) {}

    public record PhraseText(int maxLines, int lineX, int lineWidth, int fontHeight, int firstLineAscent) {

        /**
         * Reuses fontHeight as the texture height and firstLineAscent as the ascent; with the
         * constant above this gives height 8 and ascent 8.
         */
        public TextureProperties firstLineProperties() {
            return new TextureProperties(fontHeight, firstLineAscent);
        }
    }

    public record PhraseSubstrate(int x, int y, int width, int height) {}

    public record Avatar(int x, int y, int height, int frameHeight) {

        /**
         * Half the gap between frame and avatar height gives the border on each side, so 116 and
         * 100 give 8; integer division drops the half when the gap is odd.
         */
        public int frameBorderSize() {
            return (frameHeight - height) / 2;
        }
    }

    public record AnswerText(int lineWidth, int maxLines, int fontHeight, int leftLineX, int rightLineX, int topFirstLineAscent, int bottomFirstLineAscent) {}

    public record AnswerField(int topFieldY, int bottomFieldY, int leftFieldX, int rightFieldX, int height) {}

    public record AnswerButton(int topButtonY, int bottomButtonY, int leftButtonX, int rightButtonX, int height) {}

    public record ScrollPhraseButton(int scrollUpButtonX, int scrollDownButtonX, int buttonY, int height) {}

    public record ChestSlotsButtons(int[] scrollUp, int[] scrollDown, int[] answer1, int[] answer2, int[] answer3, int[] answer4) {}
}
