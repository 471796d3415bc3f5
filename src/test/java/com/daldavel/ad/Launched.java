/*
 * Base of the Robolectric tests: launch starts the local servers, grants phone-state permission
 * and runs MainActivity through create, start and resume, keeping the controller for later
 * lifecycle steps. said drains the main looper first and then reads results back from the
 * launcher's TextView, which is the first child of the content view.
 */
package com.daldavel.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LocalServers;

/** Starts the launcher with the replacement servers up and reads what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class Launched {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected MainActivity launch() throws Exception {
		LocalServers.start();
		// Granted before the activity is built, because onCreate runs during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The results one module showed on the launcher's screen, in order, comma separated. */
	protected String said(String module) {
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		StringBuilder sb = new StringBuilder();
		// Only lines with the prefix "module: " count; e.g. lines "ad: 4" and "tapjoy: 1 points 0"
		// give "4" for "ad".
		for (String line : ((TextView) content.getChildAt(0)).getText().toString().split("\n"))
			if (line.startsWith(module + ": "))
				sb.append(sb.length() > 0 ? "," : "").append(line.substring(module.length() + 2));
		return sb.toString();
	}
}
