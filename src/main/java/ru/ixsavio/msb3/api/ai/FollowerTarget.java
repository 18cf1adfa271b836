/*
 * Pairs a point to reach with the listener told of the outcome.
 */
package ru.ixsavio.msb3.api.ai;

import net.minestom.server.coordinate.Point;

public record FollowerTarget(Point point, ArrivalResultListener callback) {

}
