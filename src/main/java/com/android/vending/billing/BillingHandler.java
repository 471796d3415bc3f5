package com.android.vending.billing;

import android.app.Activity;

// SKELETON: to be completed
public abstract class BillingHandler {
	public BillingHandler(Activity activity) {
	}

	public abstract void onCheckBillingSupportedResponse(int responseCode);
	public abstract void onRestoreTransactionResponse(int responseCode);
	public abstract void onError(int value, int code);
	public abstract void onPurchaseStateChange();
}
