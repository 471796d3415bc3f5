package com.daldavel.wrapper;

/**
 * One shared instance, fetched by WrapperActivity.
 */
public class WrapperInAppPurchase {
	/**
	 * Built once at class load and shared by every caller.
	 */
	private static final WrapperInAppPurchase instance = new WrapperInAppPurchase();

	public static WrapperInAppPurchase getInstance() {
		return instance;
	}
}
