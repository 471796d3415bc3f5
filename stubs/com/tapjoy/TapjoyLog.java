package com.tapjoy;

// SKELETON: to be completed
public class TapjoyLog {
	public static void enableLogging(boolean enable) {}
}
