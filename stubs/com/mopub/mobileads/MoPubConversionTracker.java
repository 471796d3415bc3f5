package com.mopub.mobileads;

import android.content.Context;

// SKELETON: to be completed
public class MoPubConversionTracker {
	public void reportAppOpen(Context context) {}
}
