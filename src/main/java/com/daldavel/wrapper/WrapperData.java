package com.daldavel.wrapper;

/**
 * One shared instance, fetched by WrapperActivity.
 */
public class WrapperData {
	/**
	 * Created when the class loads; every call returns this one object.
	 */
	private static final WrapperData instance = new WrapperData();

	public static WrapperData getInstance() {
		return instance;
	}
}
