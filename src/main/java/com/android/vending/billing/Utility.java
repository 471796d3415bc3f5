package com.android.vending.billing;

/**
 * The billing code's own strings, kept hidden: each index stands for one string, and an opaque
 * token per index is all that the callers (actions, extras, signed data keys) must agree on.
 */
public class Utility {
	/**
	 * The same index always gives an equal string.
	 */
	public static String getString(int index) {
		return "s" + index;
	}
}
