// Stand-in for the Tapjoy SDK's points balance notifier: how its answers reach the app.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);
	void getUpdatePointsFailed(String error);
}
