/*
 * Unit tests that need no server: StringUtil splitting and ending cuts on text and components,
 * Quaternion.rotate and Graph serialization round trips. Every split here measures width with
 * String::length, so the limit counts characters.
 */
package ru.ixsavio.msb3.api.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minestom.server.coordinate.Vec;

import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.api.debug.Graph;
import ru.ixsavio.msb3.api.math.Quaternion;

class RulesTest {

    private static String[] split(String text, int max) {
        return StringUtil.splitIntoParts(text, max, String::length);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void splitBreaksAtSpacesAndNewLines() {
        // "aa bb" is exactly 5 characters and fits. Adding " cc" would make 8, so the break comes
        // before "cc".
        assertArrayEquals(new String[] {"aa bb", "cc dd"}, split("aa bb cc dd", 5));
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, split("aaa bbb ccc", 7));
        // A newline forces a break even when the whole text would fit within 10, whichever side of
        // the space it falls on.
        assertArrayEquals(new String[] {"ab", "cd ef"}, split("ab\ncd ef", 10));
        assertArrayEquals(new String[] {"ab cd", "ef"}, split("ab cd\nef", 10));
        // A word longer than the limit, here 8 characters against 5, makes the whole split null
        // rather than cutting the word.
        assertNull(split("ab abcdefgh", 5));
        assertNull(split("abcdefgh", 5));

        var colored = Component.text("aa bb ").append(Component.text("cc dd", NamedTextColor.RED));
        var parts = StringUtil.splitIntoParts(colored, 5, String::length);
        assertEquals("[aa bb, cc dd]", Arrays.toString(Arrays.stream(parts).map(RulesTest::plain).toArray()));
        // The second part must keep the red style, either on its root component or on its first
        // child.
        assertEquals(NamedTextColor.RED, parts[1].color() != null ? parts[1].color() : parts[1].children().getFirst().color());
    }

    @Test
    void cutEndingReplacesTheEndWithTheSuffix() {
        // The expected results keep the original length: 11 characters become 5 plus the
        // 6-character suffix, and 13 become 7 plus 6. When nothing is left, as with "abc", only
        // "<...>" remains without its leading space.
        assertEquals("hello <...>", plain(StringUtil.cutEnding(Component.text("hello world"), " <...>")));
        assertEquals("hello w <...>", plain(StringUtil.cutEnding(Component.text("hello world").append(Component.text("ab")), " <...>")));
        assertEquals("<...>", plain(StringUtil.cutEnding(Component.text("abc"), " <...>")));
    }

    @Test
    void rotateTurnsUpOntoTheNormal() {
        // The normals cover straight up, straight down (the opposite direction), a horizontal axis
        // and a non-axis unit vector.
        for (var normal: new Vec[] {new Vec(0, 1, 0), new Vec(0, -1, 0), new Vec(1, 0, 0), new Vec(1, 2, -3).normalize()}) {
            var q = Quaternion.DEFAULT.rotate(normal);
            // The sandwich product q·v·q* rotates the vector held in the pure quaternion. Up must
            // land on the normal, and q must have unit length.
            var rotated = q.mul(new Quaternion(0, 1, 0, 0)).mul(q.conjugate());
            assertEquals(1, q.length(), 1e-9);
            assertEquals(normal.x(), rotated.x(), 1e-9, normal.toString());
            assertEquals(normal.y(), rotated.y(), 1e-9, normal.toString());
            assertEquals(normal.z(), rotated.z(), 1e-9, normal.toString());
        }
    }

    @Test
    void graphSurvivesSerialization() {
        // b is 5 from a (a 3-4-5 triangle in the xy plane) and 5 from c along z, so both of b's
        // link distances are 5.
        var graph = new Graph();
        var a = graph.addNode(new Vec(0, 0, 0));
        var b = graph.addNode(new Vec(3, 4, 0));
        var c = graph.addNode(new Vec(3, 4, 5));
        graph.addNodeLink(a, b);
        graph.addNodeLink(b, c);
        var serialized = graph.serialize();
        // Links are undirected, so two links serialize to two entries.
        assertEquals(2, serialized.links().size(), "one entry per link, not per direction");

        var copy = Graph.deserialize(serialized);
        assertEquals(3, copy.getNodes().size());
        var copyB = copy.getNodes().stream().filter(node -> node.getPosition().equals(b.getPosition())).findFirst().orElseThrow();
        assertEquals(Set.of(new Vec(0, 0, 0), new Vec(3, 4, 5)), Set.copyOf(copyB.getLinks().stream().map(Graph.Node::getPosition).toList()));
        assertEquals(5, copyB.getLinksWithDistance().stream().mapToDouble(Graph.DistancePair::distance).max().orElseThrow(), 1e-9);

        // Removing the middle node drops both of its links, so nothing is left to serialize.
        copy.removeNode(copyB);
        assertEquals(0, copy.serialize().links().size());
    }
}
