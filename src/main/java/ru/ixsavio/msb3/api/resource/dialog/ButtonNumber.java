/*
 * Names four buttons, each carrying a zero-based index read through the Lombok getter, BUTTON_1 at
 * 0 up to BUTTON_4 at 3.
 */
package ru.ixsavio.msb3.api.resource.dialog;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ButtonNumber {

    BUTTON_1(0),
    BUTTON_2(1),
    BUTTON_3(2),
    BUTTON_4(3)
    ;

    private final int index;
}
