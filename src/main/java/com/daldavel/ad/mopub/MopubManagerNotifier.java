/*
 * Declares the int result codes and the single callback that receives them, grouped as per-ad
 * codes 0-4, defaults 21-24, disconnects 26-29 and full-ad failure 30.
 */
package com.daldavel.ad.mopub;

public interface MopubManagerNotifier {

	// call back
	int AD_BANNER_ID = 0;
	int AD_RECT_ID = 1;
	int AD_PAD_ID = 2;
	int AD_FULL_ID = 3;

	int AD_FULL_LOADED = 4;

	// default
	int AD_DEFAULT_BANNER_ID = 21;
	int AD_DEFAULT_RECT_ID = 22;
	int AD_DEFAULT_PAD_ID = 23;
	int AD_DEFAULT_FULL_ID = 24;

	int AD_FULL_FAILED = 30;

	// network error
	int AD_NETWORK_DISCONNECT_BANNER = 26;
	int AD_NETWORK_DISCONNECT_RECT = 27;
	int AD_NETWORK_DISCONNECT_FULL = 28;
	int AD_NETWORK_DISCONNECT_PAD = 29;

	void onMopubResultInUi(final int change);
}
