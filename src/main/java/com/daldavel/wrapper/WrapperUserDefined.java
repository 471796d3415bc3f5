package com.daldavel.wrapper;

/**
 * One shared instance, fetched by WrapperActivity.
 */
public class WrapperUserDefined {
	/**
	 * Created when the class loads; every call returns this one object.
	 */
	private static final WrapperUserDefined instance = new WrapperUserDefined();

	public static WrapperUserDefined getInstance() {
		return instance;
	}
}
