package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

// SKELETON: to be completed
public class MoPubView extends FrameLayout {
	public interface OnAdWillLoadListener { void OnAdWillLoad(MoPubView m, String url); }
	public interface OnAdLoadedListener { void OnAdLoaded(MoPubView m); }
	public interface OnAdFailedListener { void OnAdFailed(MoPubView m); }
	public interface OnAdClosedListener { void OnAdClosed(MoPubView m); }
	public interface OnAdClickedListener { void OnAdClicked(MoPubView m); }

	public MoPubView(Context context) { super(context); }
	public void setAdUnitId(String adUnitId) {}
	public void loadAd() {}
	public void setAutorefreshEnabled(boolean enabled) {}
	public void destroy() {}
	public void setOnAdWillLoadListener(OnAdWillLoadListener l) {}
	public void setOnAdLoadedListener(OnAdLoadedListener l) {}
	public void setOnAdFailedListener(OnAdFailedListener l) {}
	public void setOnAdClosedListener(OnAdClosedListener l) {}
	public void setOnAdClickedListener(OnAdClickedListener l) {}
}
