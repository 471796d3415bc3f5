// Stand-in for the MoPub ads SDK's conversion tracker: records in the app's preferences that its
// first open was reported.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {
	public void reportAppOpen(Context context) {
		context.getSharedPreferences("mopubSettings", Context.MODE_PRIVATE).edit()
				.putBoolean(context.getPackageName() + " tracked", true).commit();
	}
}
