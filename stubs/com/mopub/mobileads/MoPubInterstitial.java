package com.mopub.mobileads;

import android.app.Activity;

// SKELETON: to be completed
public class MoPubInterstitial {
	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();
		void OnInterstitialFailed();
	}

	public MoPubInterstitial(Activity activity, String adUnitId) {}
	public void load() {}
	public void show() {}
	public void destroy() {}
	public void setListener(MoPubInterstitialListener listener) {}
}
