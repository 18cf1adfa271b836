/*
 * Holds one debug switch, read once from the MSB3_DEBUG environment variable and off when the
 * variable gives no value.
 */
package ru.ixsavio.msb3.api.debug;

import lombok.Getter;
import lombok.experimental.UtilityClass;

import ru.ixsavio.msb3.api.util.Env;

@UtilityClass
public class Debug {

    @Getter
    private final boolean enabled = Env.bool("MSB3_DEBUG").orElse(false);
}
