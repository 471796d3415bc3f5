/*
 * Wraps the shared Chartboost SDK object for interstitials and turns each SDK event into an int
 * code. The code goes to a Java ChartBoostManagerNotifier on the UI thread, or to native code when
 * no notifier was given. That choice is fixed at construction; only in the native case is
 * nativeChartboostInitialize called, on the GL thread when a view exists. The codes are 0 request,
 * 1 cancelled, 2 cancel failed, 3 loaded, 4 load refused, 5 closed and 6 clicked. setEnable and
 * the pause flag decide whether a load starts and how a cancel is reported. More Apps screens are
 * refused.
 */
package com.daldavel.cpi.chartboost;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;

public class ChartBoostManager implements ChartBoostDelegate, ChartBoostManagerNotifier {
	private ChartBoostManagerNotifier cbNotifier = null;
	/**
	 * Constant value returned by getVersion.
	 */
	private int version = 100;								// API version
	private boolean isLog = false;							// for log print
    private boolean isActivityPause = false;				// for check activity status
	/**
	 * Checked by loadInterstitial; when false, a load reports code 4 instead.
	 */
	private boolean isEnable = true;						// if isEnable is false, interstitial isn't loaded
	private Activity mainActivity = null;
	private GLSurfaceView glView = null;
	/**
	 * Comes from getSharedChartBoost, so all instances of this class drive the same SDK object.
	 */
	ChartBoost cb = null;									// chartboost's java sdk instance.

	public ChartBoostManager(Activity activity, GLSurfaceView view){
		initialize(activity, view, null);
	}

	public ChartBoostManager(Activity activity, GLSurfaceView view, ChartBoostManagerNotifier notifier){
		initialize(activity, view, notifier);
	}

	/**
	 * The delegate is registered before the notifier is stored, and the notifier then decides
	 * between Java and native mode.
	 */
	private void initialize(Activity activity, GLSurfaceView view, ChartBoostManagerNotifier notifier) {
		// set activity
		mainActivity = activity;
		glView = view;

		// instance.
		cb = ChartBoost.getSharedChartBoost();
		cb.setDelegate(this);
		setNotifier(notifier);

		if (cbNotifier == null) {
			if (glView != null) {
				glView.queueEvent(new Runnable() {
					public void run() {
						// The two-argument LogI with true logs even when isLog is off, so the
						// chosen mode is always visible.
						LogI("NDK mode. Call native initialize.", true);
						nativeChartboostInitialize();
					}
				});
			} else {
				LogI("NDK mode. Call native initialize.", true);
				nativeChartboostInitialize();
			}
		} else {
			LogI("Android SDK mode!", true);
		}
	}

	public native void nativeChartboostInitialize();
	/**
	 * Receives the same int codes that callbackForJava hands to the notifier.
	 */
	public native void nativeChartboostCallback(int callbackMsg);

	// for Java
	private void setNotifier(ChartBoostManagerNotifier notifier) {
		cbNotifier = notifier;
		if (notifier != null)
			LogI("Success! Set notifier.");
		else
			LogI("Error! Notifier is null.");
	}

	// get version
	public int getVersion()
	{	return version;	}

	// set log
	public void setLog(boolean isLog)
	{
		LogI("Log enable: " + isLog);
		this.isLog = isLog;
	}

	// set appId and signiture
	public void install(String appId, String appSignature) {
		LogI("appId: " + appId);
		cb.setAppId(appId);
		cb.setAppSignature(appSignature);
		cb.install();
	}

	// if isEnable is false, chartboost's interstitial isn't shown
	public void setEnable(boolean isEnable) {
		// Disabling while not paused detaches the SDK context and reports 1. While paused, the
		// interstitial is taken to be showing and 2 is reported. Enabling only logs.
		this.isEnable = isEnable;
		if (!this.isEnable) {
			if(!this.isActivityPause) {
				cb.setContext(null);         //interstitial close.
				callback(1);
			} else {
				LogI("Cancle failed. Already Show! callback : CB_CANCEL_FAILED");
				callback(2);                 // CB_CANCEL_FAILED
			}
		} else
			LogI("Enable state.");
	}

	// load interstitial
	public void loadInterstitial() {
		// if isEnable is false, chartboost's interstitial isn't shown
		if (this.isEnable) {
			// The context is set and the load started on the UI thread.
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					cb.setContext(mainActivity);          // show chartboost
					cb.loadInterstitial();
				}
			});
		} else {
			LogI("Disable state. callback: CB_LOAD_FAILED");
			callback(4);                                  // CB_LOAD_FAILED
		}
	}

	// delegate call when loadInterstitial function request to chartboost's server
	public boolean shouldRequestInterstitial() {
		// Reports 0, and returning true lets the SDK make the request.
		LogI("shouldRequestInterstitial. callback: CB_REQUEST");
		callback(0);                                      // CB_REQUEST
		return true;
	}

	// delegate call when chartboost's interstitial is actually showed
	public boolean shouldDisplayInterstitial(View interstitial) {
		// Reports 3, and returning true lets the interstitial be shown.
		LogI("shouldDisplayInterstitial. Show dialog! callback: CB_LOAD_SUCCESS");
		callback(3);                                      // CB_LOAD_SUCCESS
		return true;
	}

	public void didDismissInterstitial(View interstitial) {
		LogI("didDismissInterstitial");

	}

	public void didCloseInterstitial(View interstitial) {
		LogI("didCloseInterstitial. Click close button. callback: CB_CLOSE");
		callback(5);                                      // CB_CLOSE
	}

	public void didClickInterstitial(View interstitial) {
		LogI("didClickInterstitial. Click interstitial. callback: CB_CLICK");
		callback(6);                                      // CB_CLICK
	}

	// more apps is not shown
	public void didClickMoreApps(View interstitial) {
		LogI("didClickMoreApps");

	}

	public void didCloseMoreApps(View interstitial) {
		LogI("didCloseMoreApps");

	}

	public void didDismissMoreApps(View interstitial) {
		LogI("didDismissMoreApps");
	}

	/**
	 * Returning false stops the SDK from showing More Apps.
	 */
	public boolean shouldDisplayMoreApps(View interstitial) {
		LogI("shouldDisplayMoreApps return false!");
		return false;
	}

	// check active
	public void pause() {
		// The flag set here is read by setEnable to choose between codes 1 and 2.
		LogI("pause()");
		isActivityPause = true;
	}

	// check active
	public void resume() {
		LogI("resume()");
		isActivityPause = false;
	}

	// private tools
	private void callback(final int callbackMsg) {
		// The native callback runs on the calling thread, while the Java path posts to the UI
		// thread.
		if (cbNotifier == null) {
			nativeChartboostCallback(callbackMsg);
		}
		else {
			callbackForJava(callbackMsg);
		}

	}

	// for Java
	private void callbackForJava(final int callbackMsg) {
		// Needs mainActivity and is used only when cbNotifier is non-null.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				cbNotifier.onChartboostResultInUi(callbackMsg);
			}
		});

	}

	// log print
	private void LogI(String msg) {
		if (isLog)
			Log.i("ChartBoost", msg);
	}

	/**
	 * When isIgnore is true, the isLog setting is bypassed.
	 */
	private void LogI(String msg, boolean isIgnore) {
		if (!isIgnore) {
			if (isLog)
				Log.i("ChartBoost", msg);
		} else
			Log.i("ChartBoost", msg);
	}

	/**
	 * Present to satisfy the interface; events go to the notifier passed in, not to this method.
	 */
	@Override
	public void onChartboostResultInUi(int callbackMsg) {}
}
