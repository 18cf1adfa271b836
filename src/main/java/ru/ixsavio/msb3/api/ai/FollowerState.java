/*
 * Movement outcomes, each flagged as completed and as successful; only FOLLOWING is unfinished,
 * and DEADLOCKED, TERMINATED and TOO_FAR count as failures.
 */
package ru.ixsavio.msb3.api.ai;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FollowerState {

    NONE(true, true),
    FOLLOWING(false, true),
    COMPLETED(true, true),
    DEADLOCKED(true, false),
    TERMINATED(true, false),
    TOO_FAR(true, false),
    ;

    @Getter
    private final boolean completed, success;
}
