package com.android.vending.billing;

import android.content.Context;

// SKELETON: to be completed
public class BillingDatabase {
	public BillingDatabase(Context context) {
	}

	public String[][] getPurchaseData() { return new String[0][]; }
	public String[][] getSendedData() { return new String[0][]; }
	public void updateSendedData(String data, String pid, String orderKey, int state) {}
	public void deletePurchase(String data) {}
	public void deleteSendedData(String data) {}
	public void close() {}
}
