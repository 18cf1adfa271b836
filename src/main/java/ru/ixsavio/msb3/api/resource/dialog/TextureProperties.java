/*
 * Pairs a texture's height with its ascent as two plain ints.
 */
package ru.ixsavio.msb3.api.resource.dialog;

public record TextureProperties(int height, int ascent) {
}
