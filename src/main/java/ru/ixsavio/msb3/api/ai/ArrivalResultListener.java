/*
 * Callback that receives the FollowerState a movement ends with.
 */
package ru.ixsavio.msb3.api.ai;

public interface ArrivalResultListener {

    void result(FollowerState state);
}
