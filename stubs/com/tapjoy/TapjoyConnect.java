// Stand-in for the Tapjoy SDK's connection: keeps this user's points balance, offers a featured
// app and opens offer pages; each answer comes later on the main thread. A test's completeOffer call
// plays an offer done on the wall.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect {
	private static final String CURRENCY = "points";
	private static final String OFFERS = "http://offers.tapjoy.example/";
	private static TapjoyConnect instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final String appId;
	private String userID = "";
	/**
	 * Kept only in this object, whereas the Tapjoy SDK keeps a user's balance on its servers.
	 */
	private int balance = 0;
	// balance at the last answer: growth since then is told as earned points
	private int reported = 0;
	private TapjoyEarnedPointsNotifier earnedNotifier;

	private TapjoyConnect(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		TapjoyLog.i("connect " + appId);
		// The secret key is ignored and nothing is sent, unlike the Tapjoy SDK, which connects to
		// its servers; each call replaces the instance, so the balance restarts at zero.
		instance = new TapjoyConnect(context, appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() { return instance; }
	public void setUserID(String userID) { this.userID = userID; }

	public void enablePaidAppWithActionID(String actionId) {
		context.getSharedPreferences("tapjoy", Context.MODE_PRIVATE).edit().putString("paidAppActionID", actionId).commit();
	}

	public void showOffers() { open("offers?app_id=" + appId + "&user_id=" + userID); }

	public void showOffersWithCurrencyID(String currencyID, boolean enableCurrencySelector) {
		open("offers?app_id=" + appId + "&user_id=" + userID + "&currency_id=" + currencyID
				+ "&currency_selector=" + (enableCurrencySelector ? 1 : 0));
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
			}
		});
	}

	public void showFeaturedAppFullScreenAd() { open("featured?app_id=" + appId + "&user_id=" + userID); }

	public void getTapPoints(final TapjoyNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				if (earnedNotifier != null && balance > reported)
					earnedNotifier.earnedTapPoints(balance - reported);
				reported = balance;
				notifier.getUpdatePoints(CURRENCY, balance);
			}
		});
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				if (amount > balance) {
					notifier.getSpendPointsResponseFailed("Balance too low: " + balance);
					return;
				}
				balance -= amount;
				reported = balance;
				notifier.getSpendPointsResponse(CURRENCY, balance);
			}
		});
	}

	public void awardTapPoints(final int amount, final TapjoyAwardPointsNotifier notifier) {
		handler.post(new Runnable() {
			public void run() {
				balance += amount;
				reported = balance;
				notifier.getAwardPointsResponse(CURRENCY, balance);
			}
		});
	}

	public void completeOffer(int points) { balance += points; }

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) { earnedNotifier = notifier; }

	private void open(String page) {
		TapjoyLog.i("open " + page);
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OFFERS + page)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
