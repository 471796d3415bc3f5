// Stand-in for the MoPub ads SDK's banner view: loads a plain coloured placeholder ad for its ad
// unit id, answers on the main thread, refreshes while autorefresh is on and reports taps.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	public interface OnAdWillLoadListener { void OnAdWillLoad(MoPubView m, String url); }
	public interface OnAdLoadedListener { void OnAdLoaded(MoPubView m); }
	public interface OnAdFailedListener { void OnAdFailed(MoPubView m); }
	public interface OnAdClosedListener { void OnAdClosed(MoPubView m); }
	public interface OnAdClickedListener { void OnAdClicked(MoPubView m); }

	private static final int REFRESH_MS = 60000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private OnAdWillLoadListener willLoadListener;
	private OnAdLoadedListener loadedListener;
	private OnAdFailedListener failedListener;
	private OnAdClickedListener clickedListener;
	private final Runnable refresh = new Runnable() {
		public void run() {
			loadAd();
			handler.postDelayed(this, REFRESH_MS);
		}
	};

	public MoPubView(Context context) {
		super(context);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickedListener != null)
					clickedListener.OnAdClicked(MoPubView.this);
			}
		});
		setClickable(false);	// until an ad loads, taps reach what lies under it
	}

	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	public void loadAd() {
		handler.post(new Runnable() {
			public void run() {
				if (willLoadListener != null)
					willLoadListener.OnAdWillLoad(MoPubView.this, "http://ads.example/m/ad?id=" + adUnitId);
				if (adUnitId == null) {
					if (failedListener != null)
						failedListener.OnAdFailed(MoPubView.this);
					return;
				}
				setBackgroundColor(0xff3366cc);
				setClickable(true);
				if (loadedListener != null)
					loadedListener.OnAdLoaded(MoPubView.this);
			}
		});
	}

	public void setAutorefreshEnabled(boolean enabled) {
		handler.removeCallbacks(refresh);
		if (enabled)
			handler.postDelayed(refresh, REFRESH_MS);
	}

	public void destroy() { handler.removeCallbacksAndMessages(null); }
	public void setOnAdWillLoadListener(OnAdWillLoadListener l) { willLoadListener = l; }
	public void setOnAdLoadedListener(OnAdLoadedListener l) { loadedListener = l; }
	public void setOnAdFailedListener(OnAdFailedListener l) { failedListener = l; }
	// a placeholder banner never expands, so it is never closed
	public void setOnAdClosedListener(OnAdClosedListener l) {}
	public void setOnAdClickedListener(OnAdClickedListener l) { clickedListener = l; }
}
