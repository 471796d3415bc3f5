/*
 * Shared base for a store's in-app billing: each public method forwards one-to-one to an abstract
 * iap* hook that a subclass implements. The activity, property helper and notifier are static, so
 * the activity of the latest constructed instance and the latest setNotifier apply to every
 * instance. Subclasses check the network and post results through resultPostInApp, which moves
 * them to the UI thread and drops them when no notifier is set.
 */
package com.daldavel.module.inapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.daldavel.module.c2dm.C2DMConfig;

/**
 * Base of a store's billing: keeps the settings its subclass reads, hands results to the Java
 * notifier on the UI thread, and offers the public entry points for the iap* steps.
 */
public abstract class DefaultBilling {
	/**
	 * Static, so each new instance replaces the activity that checkNetworkState, GetUDID and
	 * resultPostInApp use for all instances.
	 */
	protected static Activity activity = null;
	protected static C2DMConfig.PropertyUtil propertyUtil = null;
	private static DefaultBillingNotifier notifier = null;

	protected String appid = "";
	protected boolean useAutoLogging;
	protected int CallBackRef = 0;
	protected boolean useRestoring = false;
	protected boolean isUseTestServer = false;

	public DefaultBilling(Activity _activity) {
		activity = _activity;
		propertyUtil = new C2DMConfig.PropertyUtil(activity);
	}

	protected abstract int iapInitialize(String[] pids, String appid, boolean useAutoLogging, int cbRef);
	protected abstract void iapUninitialize();
	protected abstract void iapStoreStart();
	protected abstract void iapStoreEnd();
	protected abstract void iapRestoreItem(String hubuid);
	protected abstract void iapBuyItem(String pid, int quantity, String hubuid, String orderKey);
	protected abstract void iapBuyFinish();
	@Deprecated
	protected abstract void iapSendLog();
	protected abstract void pause();
	protected abstract void resume();

	public int initialize(String[] pids, String appid, boolean useAutoLogging, int cbRef) {
		return iapInitialize(pids, appid, useAutoLogging, cbRef);
	}

	public void uninitialize() {
		iapUninitialize();
	}

	public void storeStart() {
		iapStoreStart();
	}

	public void storeEnd() {
		iapStoreEnd();
	}

	public void restoreItem(String hubuid) {
		iapRestoreItem(hubuid);
	}

	public void buyItem(String pid, int quantity, String hubuid, String orderKey) {
		iapBuyItem(pid, quantity, hubuid, orderKey);
	}

	public void buyFinish() {
		iapBuyFinish();
	}

	public void setNotifier(DefaultBillingNotifier _notifier) {
		notifier = _notifier;
	}

	public void setUseTestServer(boolean _isUseTestServer) {
		isUseTestServer = _isUseTestServer;
	}

	/**
	 * Logs only while the test server flag is set, so release runs write nothing.
	 */
	protected void LogI(String msg) {
		if (isUseTestServer)
			Log.i("DefaultBilling", msg);
	}

	/**
	 * False, and result 3, when no network is active.
	 */
	protected boolean checkNetworkState() {
		// A null active network counts as down just like a disconnected one; the posted failure
		// carries empty ids, quantity 0 and a message.
		ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		LogI("Network Inactive");
		resultPostInApp(3, "", 0, "", "", "Network connection is down");
		return false;
	}

	protected String GetUDID() {
		return C2DMConfig.getUDID(activity).toString();
	}

	protected void resultPostInApp(final int result, final String pid, final int quantity, final String hubuid,
			final String orderKey, final String msg) {
		LogI("resultPostInApp : " + result + ", " + pid + ", " + orderKey + ", " + msg);
		// The notifier is read when the runnable runs rather than when it is posted, so one
		// cleared in between receives nothing.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (notifier != null)
					notifier.onBillingResultInUi(result, pid, quantity, hubuid, orderKey, msg);
			}
		});
	}
}
