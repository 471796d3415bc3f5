package com.daldavel.wrapper;

/**
 * One shared instance, fetched by WrapperActivity.
 */
public class WrapperJinterface {
	/**
	 * A single eager instance; getInstance never creates another.
	 */
	private static final WrapperJinterface instance = new WrapperJinterface();

	public static WrapperJinterface getInstance() {
		return instance;
	}
}
