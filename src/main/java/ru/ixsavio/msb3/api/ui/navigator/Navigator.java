/*
 * Per-player pointer that can be toggled, aimed at a point with an optional label, or cleared.
 */
package ru.ixsavio.msb3.api.ui.navigator;

import net.minestom.server.coordinate.Point;

public interface Navigator {

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setTarget(Point target);

    void setTarget(Point target, String label);

    void removeTarget();
}
