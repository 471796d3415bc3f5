/*
 * Launcher activity: onCreate builds one of each module with this activity as its notifier, plus a
 * TextView to which every notifier callback appends a line of the form "module: values". Billing
 * and push both take the use_test_server resource flag. onResume registers the GyroManager for
 * accelerometer events at game rate and resumes ads and Chartboost; onPause undoes these before
 * calling the superclass. The getters return the same instances that onCreate created, so callers
 * share them.
 */
package com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import com.daldavel.ad.mopub.ADManager;
import com.daldavel.ad.mopub.MopubManagerNotifier;
import com.daldavel.cpi.chartboost.ChartBoostManager;
import com.daldavel.cpi.chartboost.ChartBoostManagerNotifier;
import com.daldavel.module.c2dm.C2DM;
import com.daldavel.module.inapp.DefaultBillingNotifier;
import com.daldavel.module.inapp.googleinapp.GoogleInAppBilling;
import com.daldavel.tapjoy.TapjoyManager;
import com.daldavel.tapjoy.TapjoyManagerNotifier;
import com.daldavel.wrapper.GyroManager;

/**
 * The launcher: creates the ad, offer, push and billing modules on their Java paths, feeds tilt
 * to a GyroManager while resumed, and shows each result it is told. The game's engine calls the
 * modules with its own ids and keys.
 */
public class MainActivity extends Activity implements MopubManagerNotifier, ChartBoostManagerNotifier,
		TapjoyManagerNotifier, DefaultBillingNotifier {

	private TextView screen;
	private ADManager adManager;
	private ChartBoostManager chartBoostManager;
	private TapjoyManager tapjoyManager;
	private C2DM c2dm;
	private GoogleInAppBilling billing;
	private SensorManager sensorManager;
	private GyroManager gyroManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The only content view; results pile up as lines here, one per callback, and are never
		// cleared.
		screen = new TextView(this);
		setContentView(screen);

		boolean useTestServer = getResources().getBoolean(R.bool.use_test_server);
		adManager = new ADManager(this, null, false);
		adManager.setNotifier(this);
		chartBoostManager = new ChartBoostManager(this, null, this);
		tapjoyManager = new TapjoyManager(this, null, this);
		c2dm = new C2DM(this, useTestServer, false);
		billing = new GoogleInAppBilling(this);
		billing.setUseTestServer(useTestServer);
		billing.setNotifier(this);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Built from the orientation and display rotation at creation time; later rotations are
		// not passed to it here.
		gyroManager = new GyroManager(getResources().getConfiguration().orientation,
				getWindowManager().getDefaultDisplay().getRotation());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between resume and pause, so no tilt is delivered while the activity is
		// paused.
		sensorManager.registerListener(gyroManager, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		adManager.resume();
		chartBoostManager.resume();
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(gyroManager);
		adManager.pause();
		chartBoostManager.pause();
		super.onPause();
	}

	public ChartBoostManager getChartBoostManager() {
		return chartBoostManager;
	}

	public TapjoyManager getTapjoyManager() {
		return tapjoyManager;
	}

	public GoogleInAppBilling getBilling() {
		return billing;
	}

	public GyroManager getGyroManager() {
		return gyroManager;
	}

	private void show(String line) {
		// Each result gets its own line, which lets a reader split the text by newline and by
		// module prefix.
		screen.append(line + "\n");
	}

	@Override
	public void onMopubResultInUi(int change) {
		show("ad: " + change);
	}

	@Override
	public void onChartboostResultInUi(int callbackMsg) {
		show("chartboost: " + callbackMsg);
	}

	@Override
	public void onTapjoyResultInUi(int callbackMsg, int pointTotal) {
		show("tapjoy: " + callbackMsg + " points " + pointTotal);
	}

	@Override
	public void onBillingResultInUi(int result, String pid, int quantity, String hubuid, String orderKey, String msg) {
		show("billing: " + result + " " + pid + " " + orderKey + " " + msg);
	}
}
