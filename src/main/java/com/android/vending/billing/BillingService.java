/*
 * Turns each start intent into one request to MarketBillingService, chosen by matching the
 * intent's action with isAction. Each start builds its own listener, which saves any signed data
 * with its signature in BillingDatabase and then reports through the static handler if one is
 * registered. Registering replaces that single shared handler, so only the latest registered one
 * receives answers, and unregistering silences reporting but not storing.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.MarketBillingService;

/**
 * Passes the game's billing requests (check support, purchase, restore) to the store app, stores
 * each order it answers in BillingDatabase and tells the registered handler, on the main thread.
 */
public class BillingService extends Service {
	private static BillingHandler handler = null;

	public static void registerHandler(BillingHandler _handler) {
		handler = _handler;
	}

	public static void unregisterHandler() {
		handler = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Kept final so the listener can tell which request it is answering when the store calls
		// back.
		final String action = intent.getAction();
		MarketBillingService.Listener listener = new MarketBillingService.Listener() {
			public void onAnswer(int code, String signedData, String signature) {
				if (signedData != null) {
					BillingDatabase db = new BillingDatabase(BillingService.this);
					db.insertPurchase(signedData, signature);
					db.close();
				}
				// The purchase is stored before this check, so answers still reach the database
				// when no handler is registered; only the reporting is skipped.
				if (handler == null)
					return;
				// A support check reports its code whatever it is; for other requests a non-zero
				// code becomes an error tagged 15 for a purchase and 18 otherwise, e.g. a restore
				// failing with code 2 gives onError(18, 2).
				if (isAction(action, 14))
					handler.onCheckBillingSupportedResponse(code);
				else if (code != 0)
					handler.onError(isAction(action, 15) ? 15 : 18, code);
				else {
					// A successful restore reports its response first; every successful answer
					// that is not a support check then reports a purchase state change.
					if (isAction(action, 18))
						handler.onRestoreTransactionResponse(code);
					handler.onPurchaseStateChange();
				}
			}
		};
		// Exceptions from the store calls are only printed; nothing is reported to the handler
		// from here.
		try {
			if (isAction(action, 14))
				MarketBillingService.checkBillingSupported(listener);
			else if (isAction(action, 15))
				MarketBillingService.requestPurchase(this, intent.getStringExtra(Utility.getString(28)),
						intent.getStringExtra(Utility.getString(29)), listener);
			else if (isAction(action, 18))
				MarketBillingService.restoreTransactions(this, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The system does not recreate this service after killing it unless start intents are
		// still pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * True only when the action equals the token at index 20 followed directly by the token at the
	 * given index.
	 */
	private static boolean isAction(String action, int index) {
		return (Utility.getString(20) + Utility.getString(index)).equals(action);
	}
}
