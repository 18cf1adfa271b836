/*
 * Wraps text into lines no wider than a limit measured by a caller-supplied width function, and
 * shortens styled text so that it ends in a suffix. Plain strings are split at spaces and
 * newlines. Components are flattened into text nodes, and a listener re-wraps the open last line
 * as each node arrives, keeping the node's colour on its pieces.
 */
package ru.ixsavio.msb3.api.util;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.UtilityClass;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.flattener.FlattenerListener;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.jetbrains.annotations.NotNull;

@UtilityClass
public class StringUtil {

    /**
     * Greedy word wrap. beginIndex marks the start of the current part and endIndex the position
     * just after the last separator accepted into it. partsMap keys each part by its start so the
     * TreeMap returns parts in order. Null means a word or the tail is too wide. With width =
     * length and max 10, "aaa bbb cccc dd" grows part 0 to "aaa bbb", overflows at "cccc", starts
     * part 8, and ends as ["aaa bbb", "cccc dd"].
     */
    public String[] splitIntoParts(String stringToSplit, int maxPartWidth, Function<String, Integer> stringWidthCalculateFunction) {
        var partsMap = new TreeMap<Integer, String>();
        var beginIndex = 0;
        var endIndex = 0;
        // First separator of either kind; -1 when there is none, which skips the loop and leaves
        // the whole string as the tail.
        var currentIndex = calcMinIndex(stringToSplit.indexOf('\n'), stringToSplit.indexOf(' '));

        while (currentIndex < stringToSplit.length() && currentIndex != -1) {
            var lastLineWithTail = stringToSplit.substring(beginIndex, currentIndex);

            // A newline inside the candidate means one was accepted earlier, so the part must end
            // there even if it fits.
            if (lastLineWithTail.contains("\n") || stringWidthCalculateFunction.apply(lastLineWithTail) > maxPartWidth) {
                // Nothing was accepted since the part began, so this word alone exceeds the limit.
                if (beginIndex == endIndex) return null;

                // Start a new part and re-check the same separator
                beginIndex = endIndex;
                // The search below starts at currentIndex + 1, so stepping back one makes it find
                // this separator again.
                currentIndex--;
            } else {
                endIndex = currentIndex + 1;
                partsMap.put(beginIndex, lastLineWithTail);
            }

            currentIndex = calcMinIndex(stringToSplit.indexOf(' ', currentIndex+1), stringToSplit.indexOf('\n', currentIndex+1));
        }

        var tail = stringToSplit.substring(endIndex);
        var prefix = partsMap.containsKey(beginIndex) ? partsMap.get(beginIndex) + " " : "";

        var lastLineWithTail = prefix + tail;
        // The tail joins the last part with a space only if it fits and the last accepted
        // separator was not a newline; at endIndex 0 the negative offset makes startsWith false.
        if (stringWidthCalculateFunction.apply(lastLineWithTail) <= maxPartWidth && !stringToSplit.startsWith("\n", endIndex - 1)) {
            partsMap.put(beginIndex, lastLineWithTail);
        } else if (stringWidthCalculateFunction.apply(tail) <= maxPartWidth) {
            partsMap.put(endIndex, tail);
        } else {
            return null;
        }

        return partsMap.values().toArray(String[]::new);
    }

    /**
     * Returns null instead of an empty array when nothing was produced, including when any node
     * could not be wrapped.
     */
    public Component[] splitIntoParts(Component componentToSplit, int maxPartWidth, Function<String, Integer> stringWidthCalculateFunction) {
        final var flattenerListener = new StringSplitterFlattenerListener(maxPartWidth, stringWidthCalculateFunction);
        ComponentFlattener.basic().flatten(componentToSplit, flattenerListener);

        var components = flattenerListener.retrieveResult();
        return components.isEmpty() ? null : components.toArray(Component[]::new);
    }

    public Component cutEnding(Component component, String endingSuffix) {
        final var flattenerListener = new CutEndingFlattenerListener(endingSuffix);
        ComponentFlattener.basic().flatten(component, flattenerListener);
        return flattenerListener.retrieveResult();
    }

    /**
     * Smallest index that is not -1, or -1 when all are; (5, -1) gives 5.
     */
    private int calcMinIndex(int... indexes) {
        int min = Integer.MAX_VALUE;
        boolean containNotMinusOne = false;

        for (var i : indexes) {
            if (i == -1) continue;
            containNotMinusOne = true;
            if (i < min) min = i;
        }

        return containNotMinusOne ? min : -1;
    }

    /**
     * Keeps finished lines in lines and the open last line in currentComponent, which later text
     * nodes extend.
     */
    private class StringSplitterFlattenerListener implements FlattenerListener {

        private final Deque<TextColor> colors = new LinkedList<>();
        private final List<Component> lines = new LinkedList<>();
        private final int maxPartWidth;
        private final Function<String, Integer> stringWidthCalculateFunction;

        private Component currentComponent = Component.text("");
        private boolean retrieve = false;
        private boolean broken = false;

        public StringSplitterFlattenerListener(int maxPartWidth, Function<String, Integer> stringWidthCalculateFunction) {
            this.maxPartWidth = maxPartWidth;
            this.stringWidthCalculateFunction = stringWidthCalculateFunction;
        }

        @Override
        public void pushStyle(Style style) {
            var color = style.color();
            if (color != null) colors.add(color);
        }

        @Override
        public void component(@NotNull String text) {
            // Wraps the open line's plain text plus the new node as one string, so a node can
            // continue the open line and spill onto new ones.
            var currentColoredPart = PlainTextComponentSerializer.plainText().serialize(this.currentComponent);
            var resultText = currentColoredPart + text;
            var targetLines = splitIntoParts(resultText, this.maxPartWidth, this.stringWidthCalculateFunction);

            // A single failed wrap makes retrieveResult return no lines at all.
            if (targetLines == null) {
                broken = true;
                return;
            }

            var currentColor = colors.peekLast();
            if (resultText.isEmpty()) return;

            int startIndex = 1;
            String firstLine = null;

            // If the first wrapped line is longer than the open text, the extra characters go onto
            // the open line; otherwise the open line is closed as it is.
            if (targetLines[0].length() > currentColoredPart.length()) {
                firstLine = targetLines[0].substring(currentColoredPart.length());
                startIndex = 0;
            } else {
                this.lines.add(this.currentComponent);
                this.currentComponent = Component.text("");
            }

            for (int i = startIndex; i < targetLines.length - 1; i++) {
                var targetLine = targetLines[i];
                if (i == 0) targetLine = firstLine;

                final var targetLineComponent = currentColor == null
                        ? Component.text(targetLine)
                        : Component.text(targetLine, currentColor);

                this.lines.add(i==0
                        ? this.currentComponent.append(targetLineComponent)
                        : targetLineComponent.applyFallbackStyle(Style.empty())
                );
            }

            // With one wrapped line any addition stays on the open line; with more, the last
            // wrapped line becomes the new open line.
            if (targetLines.length == 1) {
                if (startIndex != 1) {
                    this.currentComponent = this.currentComponent.append(currentColor == null
                            ? Component.text(firstLine).applyFallbackStyle(Style.empty())
                            : Component.text(firstLine, currentColor)
                    );
                }
            } else {
                this.currentComponent = Component.text("").append(currentColor == null
                        ? Component.text(targetLines[targetLines.length - 1])
                        : Component.text(targetLines[targetLines.length - 1], currentColor)
                );
            }
        }

        @Override
        public void popStyle(Style style) {
            var color = style.color();
            if (color != null) colors.removeLast();
        }

        /**
         * Callable once; the open line is kept only if it has visible text, and each line is
         * compacted.
         */
        public List<Component> retrieveResult() {
            if (this.retrieve) {
                throw new IllegalStateException("Result had been already retrieved");
            }
            this.retrieve = true;

            if (broken) return List.of();

            if (!PlainTextComponentSerializer.plainText().serialize(this.currentComponent).isEmpty()) {
                this.lines.add(this.currentComponent);
            }

            this.lines.replaceAll(Component::compact);

            return lines;
        }
    }

    /**
     * Records each text node with the colour in effect, then rewrites the nodes from the end so
     * the text finishes with the suffix.
     */
    private static class CutEndingFlattenerListener implements FlattenerListener {

        private final Deque<TextColor> colors = new LinkedList<>();
        private final List<TextColorPair> pairs = new ArrayList<>();

        private String endingSuffix;
        private boolean retrieve = false;

        public CutEndingFlattenerListener(String endingSuffix) {
            this.endingSuffix = endingSuffix;
        }

        @Override
        public void pushStyle(@NotNull Style style) {
            var color = style.color();
            if (color != null) colors.add(color);
        }

        @Override
        public void component(@NotNull String text) {
            pairs.add(new TextColorPair(text, this.colors.peekLast()));
        }

        @Override
        public void popStyle(@NotNull Style style) {
            var color = style.color();
            if (color != null) this.colors.removeLast();
        }

        /**
         * Drops coloured nodes from the end, counting their length. An uncoloured node takes the
         * whole remaining suffix after losing one trailing space. A node shorter than the suffix
         * becomes the suffix's last characters. With suffix "..." and nodes "hello", "ab": "ab"
         * becomes "..", the suffix shrinks to ".", and "hello" becomes "hell.", giving "hell...".
         */
        public Component retrieveResult() {
            if (this.retrieve) throw new IllegalStateException("Result had been already retrieved");
            this.retrieve = true;
            final var fullSuffix = this.endingSuffix;
            int removed = 0;

            for (int i = this.pairs.size()-1; i >= 0; i--) {
                var pair = this.pairs.get(i);

                if (pair.getColor() != null) {
                    this.pairs.remove(i);
                    removed += pair.getText().length();
                } else {
                    final int suffixLength = this.endingSuffix.length();

                    // Enough coloured text was dropped to make room, so the suffix is appended
                    // without cutting this node.
                    if (removed >= suffixLength) {
                        var trimmed = pair.getText().replaceFirst(" $", "");
                        pair.setText(trimmed + this.endingSuffix);
                        this.endingSuffix = "";
                        break;
                    }

                    var partLength = pair.getText().length();
                    if (partLength >= suffixLength) {
                        var trimmed = pair.getText()
                                .substring(0, partLength - suffixLength)
                                .replaceFirst(" $", "");
                        pair.setText(trimmed + this.endingSuffix);
                        this.endingSuffix = "";
                        break;
                    }

                    pair.setText(this.endingSuffix.substring(this.endingSuffix.length() - partLength));
                    this.endingSuffix = this.endingSuffix.substring(0, this.endingSuffix.length() - partLength);
                }
            }

            // The suffix could not be fully placed, so the result is the suffix alone, trimmed and
            // uncoloured.
            if (!this.endingSuffix.isEmpty()) {
                this.pairs.clear();
                this.pairs.add(new TextColorPair(fullSuffix.trim(), null));
            }

            // Stays null when no node is left, for example when every node was coloured and the
            // suffix was empty.
            Component result = null;
            for (var pair: pairs) {
                final var part = Component.text(pair.getText(), pair.getColor());
                if (result == null) {
                    result = part;
                } else {
                    result = result.append(part);
                }
            }

            return result;
        }

        @FieldDefaults(level = AccessLevel.PRIVATE)
        private static final class TextColorPair {
            @Getter @Setter String text;
            @Getter @Setter TextColor color;

            public TextColorPair(String text, TextColor color) {
                this.text = text;
                this.color = color;
            }
        }
    }
}
