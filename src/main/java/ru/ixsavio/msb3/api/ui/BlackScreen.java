package ru.ixsavio.msb3.api.ui;

/**
 * Declares no fields or methods.
 */
public class BlackScreen {

}
