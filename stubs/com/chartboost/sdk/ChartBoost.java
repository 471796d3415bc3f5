// Stand-in for the ChartBoost SDK's shared client: once installed with an app id and signature,
// loadInterstitial asks its delegate, then shows a plain interstitial dialog with a Close button.
package com.chartboost.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class ChartBoost {
	private static final ChartBoost shared = new ChartBoost();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ChartBoostDelegate delegate;
	private String appId;
	private String appSignature;
	private boolean installed = false;
	private Context context;
	private Dialog dialog;
	private View shown;

	public static ChartBoost getSharedChartBoost() { return shared; }
	public void setDelegate(ChartBoostDelegate delegate) { this.delegate = delegate; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setAppSignature(String appSignature) { this.appSignature = appSignature; }
	public void install() { installed = appId != null && appSignature != null; }

	// no context means no screen to show on: a shown interstitial is closed
	public void setContext(Context context) {
		this.context = context;
		if (context == null && dialog != null)
			dismiss();
	}

	public void loadInterstitial() {
		if (!installed || context == null || !delegate.shouldRequestInterstitial())
			return;
		handler.post(new Runnable() {
			public void run() {
				if (context == null)
					return;
				final FrameLayout view = new FrameLayout(context);
				view.setBackgroundColor(0xffcc6633);
				Button close = new Button(context);
				close.setText("Close");
				view.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
				if (!delegate.shouldDisplayInterstitial(view))
					return;
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						delegate.didClickInterstitial(view);
					}
				});
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						delegate.didCloseInterstitial(view);
						dismiss();
					}
				});
				shown = view;
				dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				dialog.setContentView(view);
				dialog.show();
			}
		});
	}

	private void dismiss() {
		dialog.dismiss();
		dialog = null;
		delegate.didDismissInterstitial(shown);
	}
}
