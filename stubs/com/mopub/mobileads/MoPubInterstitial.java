// Stand-in for the MoPub ads SDK's full-screen ad: loads a placeholder for its ad unit id, answers
// on the main thread and shows it as a plain full-screen dialog that a tap closes. A shown ad is
// spent: show does nothing until the next load.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubInterstitial {
	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();
		void OnInterstitialFailed();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private final String adUnitId;
	private MoPubInterstitialListener listener;
	private Dialog dialog;
	private boolean loaded;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void load() {
		handler.post(new Runnable() {
			public void run() {
				loaded = adUnitId != null;
				if (listener == null)
					return;
				if (loaded)
					listener.OnInterstitialLoaded();
				else
					listener.OnInterstitialFailed();
			}
		});
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		View ad = new View(activity);
		ad.setBackgroundColor(0xff33aa66);
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(ad);
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		if (dialog != null)
			dialog.dismiss();
	}

	public void setListener(MoPubInterstitialListener listener) { this.listener = listener; }
}
