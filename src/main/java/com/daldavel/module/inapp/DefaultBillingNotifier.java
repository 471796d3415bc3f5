package com.daldavel.module.inapp;

/**
 * Java receiver of billing results, called on the UI thread: 2 BUY_SUCCESS, 3 failed, 4 user
 * canceled, 5 RESTORE_SUCCESS, 6 SEND_LOG_SUCCESS, 7 confirm failed.
 */
public interface DefaultBillingNotifier {
	/**
	 * For results without an order, such as 3 from a down network, the strings are empty and
	 * quantity is 0.
	 */
	void onBillingResultInUi(int result, String pid, int quantity, String hubuid, String orderKey, String msg);
}
