package com.daldavel.wrapper;

/**
 * The renderer a WrapperActivity subclass draws the game with.
 */
public class WrapperRenderer {
}
