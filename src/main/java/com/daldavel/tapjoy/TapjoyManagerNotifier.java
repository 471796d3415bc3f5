/*
 * Receives Tapjoy results on the Java path; each success code is positive, and its failure code is
 * the same number negated, e.g. 3 and -3 for spending.
 */
package com.daldavel.tapjoy;

public interface TapjoyManagerNotifier
{
	public void onTapjoyResultInUi(int callbackMsg, int pointTotal);
	
	// Tapjoy result codes
	public static final int TAPJOY_GETPOINTS = 1;
	public static final int TAPJOY_FEATUREDAPP = 2;
	public static final int TAPJOY_SPENDPOINTS = 3;
	public static final int TAPJOY_AWARDPOINTS = 4;
	public static final int TAPJOY_GETPOINTS_FAILED = -1;
	public static final int TAPJOY_FEATUREDAPP_FAILED = -2;
	public static final int TAPJOY_SPENDPOINTS_FAILED = -3;
	public static final int TAPJOY_AWARDPOINTS_FAILED = -4;
}
