/*
 * Callback base for billing answers: a subclass receives the support check result, the restore
 * result, errors tagged with a request value and code, and purchase state changes.
 */
package com.android.vending.billing;

import android.app.Activity;

/**
 * Receives BillingService's answers on the main thread.
 */
public abstract class BillingHandler {
	public BillingHandler(Activity activity) {
	}

	public abstract void onCheckBillingSupportedResponse(int responseCode);
	public abstract void onRestoreTransactionResponse(int responseCode);
	public abstract void onError(int value, int code);
	public abstract void onPurchaseStateChange();
}
