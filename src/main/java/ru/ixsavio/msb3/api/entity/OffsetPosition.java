/*
 * Getter and setter pair for an offset point kept by the implementor.
 */
package ru.ixsavio.msb3.api.entity;

import net.minestom.server.coordinate.Point;

public interface OffsetPosition {
    
    void setOffsetPosition(Point offsetPosition);

    Point getOffsetPosition();
}
