package com.daldavel.wrapper.module;

/**
 * The notice a WrapperActivity subclass shows.
 */
public class Notice {
}
