package com.chartboost.sdk;

import android.content.Context;

// SKELETON: to be completed
public class ChartBoost {
	private static final ChartBoost shared = new ChartBoost();
	public static ChartBoost getSharedChartBoost() { return shared; }
	public void setDelegate(ChartBoostDelegate delegate) {}
	public void setAppId(String appId) {}
	public void setAppSignature(String appSignature) {}
	public void install() {}
	public void setContext(Context context) {}
	public void loadInterstitial() {}
}
