package com.daldavel.wrapper;

/**
 * One shared instance, fetched by WrapperActivity.
 */
public class WrapperEventHandler {
	/**
	 * Built once at class load and shared by every caller.
	 */
	private static final WrapperEventHandler instance = new WrapperEventHandler();

	public static WrapperEventHandler getInstance() {
		return instance;
	}
}
