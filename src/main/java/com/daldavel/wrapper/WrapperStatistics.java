package com.daldavel.wrapper;

/**
 * One shared instance, fetched by WrapperActivity.
 */
public class WrapperStatistics {
	/**
	 * A single eager instance; getInstance never creates another.
	 */
	private static final WrapperStatistics instance = new WrapperStatistics();

	public static WrapperStatistics getInstance() {
		return instance;
	}
}
