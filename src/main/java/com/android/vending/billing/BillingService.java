package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be completed
public class BillingService extends Service {
	public static void registerHandler(BillingHandler handler) {
	}

	public static void unregisterHandler() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
