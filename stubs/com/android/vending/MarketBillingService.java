// Stand-in for the store app's billing service: answers the game's billing requests later on the
// main thread; each order comes back as signed data with its signature. Unpaid unless a test says.
package com.android.vending;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.Utility;

import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService {
	/** The store's signing key; the billing server replacement checks signatures with it. */
	public static final String KEY = "market-billing-key";
	private static int nextState = 1;
	private static int orders = 0;

	/** The store's answer: a response code and, for orders, their signed data and signature. */
	public interface Listener {
		void onAnswer(int code, String signedData, String signature);
	}

	/** Tests only: the next purchase comes back in this state (0 paid, 2 refunded), not canceled. */
	public static void setNextPurchaseState(int state) {
		nextState = state;
	}

	public static void checkBillingSupported(Listener listener) throws Exception {
		answer(listener, 0, null);
	}

	/** An unknown (empty) item is answered 4, item unavailable; a paid item is owned from then on. */
	public static void requestPurchase(Context context, String itemId, String payload, Listener listener) throws Exception {
		int state = nextState;
		nextState = 1;
		if (itemId == null || itemId.length() == 0) {
			answer(listener, 4, null);
			return;
		}
		if (state == 0)
			owned(context).edit().putString(itemId, payload).commit();
		answer(listener, 0, new JSONArray().put(order(itemId, state, payload).put(Utility.getString(6), ++orders)));
	}

	/** The paid items, possibly none, as restored orders. */
	public static void restoreTransactions(Context context, Listener listener) throws Exception {
		JSONArray restored = new JSONArray();
		for (Map.Entry<String, ?> item : owned(context).getAll().entrySet())
			restored.put(order(item.getKey(), 0, (String) item.getValue()));
		answer(listener, 0, restored);
	}

	/** HMAC-SHA256 of the data with KEY, in Base64. */
	public static String sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(KEY.getBytes("UTF-8"), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
	}

	private static SharedPreferences owned(Context context) {
		return context.getSharedPreferences("market", Context.MODE_PRIVATE);
	}

	private static JSONObject order(String itemId, int state, String payload) throws JSONException {
		return new JSONObject().put(Utility.getString(8), itemId).put(Utility.getString(9), state)
				.put(Utility.getString(11), payload);
	}

	private static void answer(final Listener listener, final int code, JSONArray orders) throws Exception {
		final String data = orders == null ? null : new JSONObject().put(Utility.getString(4), orders).toString();
		final String signature = data == null ? null : sign(data);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAnswer(code, data, signature);
			}
		});
	}
}
