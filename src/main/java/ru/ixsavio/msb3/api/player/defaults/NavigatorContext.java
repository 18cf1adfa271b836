/*
 * Draws a compass in a boss bar: an arrow glyph over a background, optionally with a caption,
 * pointing from the player's facing toward a target point. The bar is created on first spawn,
 * after which each move schedules a re-render on the next tick, while setTarget and setEnabled
 * re-render at once. All rendering goes through the synchronized update.
 */
package ru.ixsavio.msb3.api.player.defaults;

import lombok.Setter;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.event.player.PlayerMoveEvent;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.ui.bossbar.KeyedBossBars;
import ru.ixsavio.msb3.api.ui.navigator.Navigator;
import ru.ixsavio.msb3.api.ui.navigator.Navigators;
import ru.ixsavio.msb3.resource.glyph.GlyphComponentBuilder;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;
import ru.ixsavio.msb3.resource.glyph.MinecraftFont;

public class NavigatorContext extends PlayerContext implements Navigator {

    private static final Component EMPTY = Component.text(" ");

    /**
     * Null until firstSpawn, and until then update changes nothing.
     */
    private BossBar bossBar;
    private volatile Point target;
    private volatile String text;
    /**
     * Caption glyphs built lazily in render and cleared by setTarget.
     */
    private MinecraftFont.Text cachedText;
    /**
     * Lets update skip rendering when there is no target now and there was none before the last
     * setTarget; after a removal the bar is still blanked on each move.
     */
    private boolean prevTargetEmpty = true;
    private boolean enabled = true;

    @Setter private String format = "[ %s ]";
    @Setter private TextColor textColor = TextColor.color(0xf8ff91);
    @Setter private GlyphImage arrowBackground = Navigators.GLYPH_BACKGROUND;

    public NavigatorContext(MsbPlayer player) {
        super(player);
    }

    @Override
    public void init() {

    }

    @Override
    public void firstSpawn() {
        getPlayer().eventNode().addListener(PlayerMoveEvent.class, event -> getPlayer().scheduleNextTick(player -> update())); // the player is moved after the event
        bossBar = KeyedBossBars.showText(getPlayer(), "msb3_navigator", EMPTY);
    }

    @Override
    public synchronized void dispose() {
        target = null;
        text = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setTarget(Point point) {
        setTarget(point, null);
    }

    @Override
    public synchronized void setTarget(Point target, String text) {
        prevTargetEmpty = this.target == null;
        this.target = target;
        this.text = text;
        cachedText = null;
        update();
    }

    @Override
    public void removeTarget() {
        setTarget(null);
    }

    private synchronized void update() {
        if (!enabled) {
            if (bossBar != null) bossBar.name(EMPTY);
            return;
        }
        if (prevTargetEmpty && target == null) return;

        if (bossBar != null) bossBar.name(render());
    }

    private Component render() {
        if (target == null) return EMPTY;

        var builder = new GlyphComponentBuilder();

        // Shifts left by about half the glyph width, plus one: a width of 43 gives 43 / -2.15 =
        // -20, plus 1 is -19.
        builder.append((int) (arrowBackground.width() / -2.15d) + 1, arrowBackground);
        if (text != null) {
            builder.setColorTo(textColor);
            // Formatted with the format pattern, so "Home" becomes "[ Home ]", then reused on
            // later moves until setTarget clears it.
            if (cachedText == null) cachedText = MinecraftFont.translateByLineNumber(0, format.formatted(text));
            builder.append((int) (cachedText.width() / -2.15d), cachedText);
            builder.resetColor();
        }
        builder.append(0, getArrowGlyph());

        return builder.build();
    }

    private GlyphImage getArrowGlyph() {
        var playerPos = getPlayer().getPosition();
        var angle = computeAngle(playerPos.asVec(), playerPos.direction(), Vec.fromPoint(target));

        // The relative angle falls into eight 45-degree sectors centred on multiples of pi/4,
        // bounded near pi/8, 3pi/8, 5pi/8 and 7pi/8; facing +x with the target at +z gives 0 -
        // pi/2 = -1.571, which picks GLYPH_RIGHT.
        if (angle < -2.749 || angle >= 2.749) return Navigators.GLYPH_DOWN;
        if (angle < -1.963) return Navigators.GLYPH_DOWN_RIGHT;
        if (angle < -1.178) return Navigators.GLYPH_RIGHT;
        if (angle < -0.393) return Navigators.GLYPH_UP_RIGHT;
        if (angle < 0.393) return Navigators.GLYPH_UP;
        if (angle < 1.178) return Navigators.GLYPH_UP_LEFT;
        if (angle < 1.963) return Navigators.GLYPH_LEFT;
        if (angle < 2.749) return Navigators.GLYPH_DOWN_LEFT;

        // Reached only by a value that no comparison above accepts, such as NaN.
        return Navigators.GLYPH_DOWN;
    }

    private double computeAngle(Vec start, Vec direction, Vec destination) {
        var destinationDirection = destination.sub(start);

        // Only x and z are used, so the height difference to the target does not affect the arrow.
        var playerAngle = Math.atan2(direction.z(), direction.x());
        var locAngle = Math.atan2(destinationDirection.z(), destinationDirection.x());

        var angle = playerAngle - locAngle;

        // Wraps the difference into the range -pi to pi so the sector tests see a single range.
        while (angle > Math.PI) {
            angle -= 2 * Math.PI;
        }

        while (angle < -Math.PI) {
            angle += 2 * Math.PI;
        }

        return angle;
    }
}
