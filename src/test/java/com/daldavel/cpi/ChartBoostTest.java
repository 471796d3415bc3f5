/*
 * Drives one ChartBoostManager through install, load, click, close and enable changes, checking
 * the result codes the launcher shows under "chartboost".
 */
package com.daldavel.cpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.ViewGroup;

import com.daldavel.ad.Launched;
import com.daldavel.cpi.chartboost.ChartBoostManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChartBoostTest extends Launched {
	@Test
	public void chartBoostJob() throws Exception {
		ChartBoostManager cb = launch().getChartBoostManager();
		cb.install("app", "signature");
		cb.loadInterstitial();
		assertEquals("0,3", said("chartboost"));
		Dialog shown = ShadowDialog.getLatestDialog();
		ViewGroup ad = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		// Clicking the ad reports 6 and clicking its first child, the close control, reports 5 and
		// dismisses the dialog.
		ad.performClick();
		ad.getChildAt(0).performClick();	// Close
		assertEquals("0,3,6,5", said("chartboost"));
		assertFalse(shown.isShowing());

		// In the second round the ad loads and shows (0, 3); disabling it while shown closes it
		// with 1, loading while disabled is refused with 4, and disabling after a pause fails with
		// 2.
		cb.loadInterstitial();
		idle();
		shown = ShadowDialog.getLatestDialog();
		cb.setEnable(false);
		assertFalse(shown.isShowing());
		cb.loadInterstitial();
		cb.setEnable(true);
		controller.pause();
		cb.setEnable(false);
		assertEquals("0,3,6,5,0,3,1,4,2", said("chartboost"));
	}
}
