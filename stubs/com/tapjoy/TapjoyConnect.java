package com.tapjoy;

import android.content.Context;

// SKELETON: to be completed
public class TapjoyConnect {
	private static TapjoyConnect instance = new TapjoyConnect();
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {}
	public static TapjoyConnect getTapjoyConnectInstance() { return instance; }
	public void setUserID(String userID) {}
	public void enablePaidAppWithActionID(String actionId) {}
	public void showOffers() {}
	public void showOffersWithCurrencyID(String currencyID, boolean enableCurrencySelector) {}
	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {}
	public void showFeaturedAppFullScreenAd() {}
	public void getTapPoints(TapjoyNotifier notifier) {}
	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {}
	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {}
	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {}
}
