package com.android.vending.billing;

// SKELETON: to be completed
public class Utility {
	public static String getString(int index) { return "s" + index; }
}
