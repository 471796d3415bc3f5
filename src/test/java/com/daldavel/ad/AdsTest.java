/*
 * Robolectric tests of the four MoPub ad slots through ADManager's static API, read back from the
 * "ad" lines the launcher shows. Before each test the app is launched, every slot is destroyed,
 * the cached screen size is cleared, the game resolution is set to 160x240 and the four ids are
 * set; destroyAll runs again afterwards and restores 320x480. Slot views are found by their
 * position in the content view, after the launcher's TextView.
 */
package com.daldavel.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.daldavel.ad.mopub.ADManager;
import com.daldavel.ad.mopub.MopubManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends Launched {
	private ViewGroup content;

	@Before
	public void start() throws Exception {
		launch();
		content = activity.findViewById(android.R.id.content);
		destroyAll();	// slots other tests left: the containers are static
		for (String size : new String[] { "screenWidth", "screenHeight" }) {	// measured once a process: as a new one
			Field field = ADManager.class.getDeclaredField(size);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
		ADManager.setGameResolution(160, 240);
		ADManager.setMopubID("banner", "rect", "pad", "full");
	}

	@After
	public void destroyAll() {
		ADManager.setGameResolution(320, 480);	// the default
		for (int i = 0; i < 4; i++)
			ADManager.destroy(i);
	}

	private ViewGroup slot(int i) {
		return (ViewGroup) content.getChildAt(1 + i);	// after the launcher's TextView, in order of creation
	}

	/**
	 * Clicks the given child (0 the image, 1 the live view) of each of the first three slots and
	 * returns every ad result shown so far.
	 */
	private String clicks(int child) {
		for (int i = 0; i < 3; i++)
			slot(i).getChildAt(child).performClick();
		return said("ad");
	}

	@Test
	public void adsJob() throws Exception {
		// Creating all four slots shows a single 4.
		for (int i = 0; i < 4; i++)
			ADManager.adCreate(0, i);
		assertEquals("4", said("ad"));
		ViewGroup banner = slot(0);
		View image = banner.getChildAt(0), live = banner.getChildAt(1);

		// Game units scale by the game-to-screen ratio: e.g. a banner 320 pixels wide on a
		// 480-pixel screen spans round(160 * 320 / 480) = 107 game units.
		int gameWidth = ADManager.getAdSize(0, 0, 0), gameHeight = ADManager.getSizeAsGameResolution(1, 100);
		int w = ADManager.getScreenSize(0), h = ADManager.getScreenSize(1);
		int bw = ADManager.getAdSize(0, 1, 0), bh = ADManager.getAdSize(0, 1, 1);
		float d = activity.getResources().getDisplayMetrics().density;
		assertEquals((int) (320 * d), bw);
		assertEquals((int) (50 * d), bh);
		assertEquals(Math.round(160f * bw / w), gameWidth);
		assertEquals(Math.round(240f * 100 / h), gameHeight);
		ADManager.setAdProperty(0, 0, 0, 80, 240, 7, 0);	// bottom centre of the game screen
		// Alignment 7 is column 1, row 2, so the banner is centred on x 80 of 160 and its bottom
		// sits on y 240, the screen's bottom edge.
		assertEquals(Math.round(w / 2f) - bw / 2, banner.getPaddingLeft());
		assertEquals(h - bh, banner.getPaddingTop());
		assertEquals(0, banner.getPaddingBottom());

		// Visibility 1 shows both the image and the live view, 2 only the image, and 0 neither.
		ADManager.setVisibleAdBanner(0, 1);
		assertTrue(image.isShown() && live.isShown());
		idle();
		int[] at = new int[2];
		image.getLocationOnScreen(at);
		assertEquals(Arrays.asList(Math.round(w / 2f) - bw / 2, h - bh, bw, bh),
				Arrays.asList(at[0], at[1], image.getWidth(), image.getHeight()));
		ADManager.setVisibleAdBanner(0, 2);
		assertTrue(image.isShown() && !live.isShown());
		ADManager.setVisibleAdBanner(0, 0);
		assertFalse(image.isShown() || live.isShown());
		ADManager.setVisibleAdBanner(0, 1);
		ADManager.refreshAdBanner(0);	// a live ad loaded hides the image under it
		idle();
		assertTrue(!image.isShown() && live.isShown());

		// Showing the full-screen ad opens a dialog and adds another 4.
		ADManager.setVisibleAdFull(0, 1);
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full != null && full.isShowing());
		assertEquals("4,4", said("ad"));

		// Image clicks on the three slots report 21, 22 and 23, and one of them starts a browser
		// on one of two links.
		assertEquals("4,4,21,22,23", clicks(0));
		String link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
		assertTrue(link.equals("http://games.example/ad1") || link.equals("http://games.example/ad2"));
		// Clicking the live views reports 0, 1 and 2 instead.
		assertEquals("4,4,21,22,23,0,1,2", clicks(1));

		ADManager.destroy(0);
		// Destroy leaves the banner's container without views.
		assertEquals(0, banner.getChildCount());
		ADManager.adCreate(0, 0);
		assertEquals(2, slot(3).getChildCount());

		ADManager.reportAppDownload();
		// Reporting a download stores a true value in the mopubSettings preferences.
		assertTrue(activity.getSharedPreferences("mopubSettings", Context.MODE_PRIVATE).getAll().containsValue(true));
	}

	@Test
	public void alignmentMarginsAndTapsOnAFailedLiveAd() throws Exception {
		ADManager.setMopubID(1, null);	// the live rect fails to load
		ADManager.setAdProperty(0, 1, 1, 200, 300, 0, 0);	// before its create: nothing to place
		ADManager.adCreate(0, 1);
		int w = ADManager.getScreenSize(0), h = ADManager.getScreenSize(1);
		int rw = ADManager.getAdSize(1, 1, 0), rh = ADManager.getAdSize(1, 1, 1);
		// For each alignment, col = align % 3 and row = align / 3 pick the anchor: e.g. align 5 is
		// col 2, row 1, giving left 200 - rw and top 300 - rh / 2, with the right and bottom
		// paddings filling the rest of the screen.
		for (int align = 0; align < 9; align++) {
			ADManager.setAdProperty(0, 1, 1, 200, 300, align, 0);
			int col = align % 3, row = align / 3;
			int left = 200 - (col == 2 ? rw : col * (rw / 2)), top = 300 - (row == 2 ? rh : row * (rh / 2));
			View rect = slot(0);
			assertEquals(left, rect.getPaddingLeft());
			assertEquals(top, rect.getPaddingTop());
			assertEquals(w - left - rw, rect.getPaddingRight());
			assertEquals(h - top - rh, rect.getPaddingBottom());
		}
		ADManager.setVisibleAdRect(0, 1);
		idle();
		View decor = activity.getWindow().getDecorView();
		// After the loop the alignment is 8, so the rect spans 200 - rw to 200 and 300 - rh to
		// 300; this touch lands on its centre and reports 22, the same as an image click on that
		// slot.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200 - rw / 2, 300 - rh / 2, 0));
		assertEquals("22", said("ad"));
	}

	@Test
	public void offlineClicksAndAMissingDefaultImage() throws Exception {
		for (int i = 0; i < 3; i++)
			ADManager.adCreate(0, i);
		// With no active network, image clicks report 26, 27 and 29 in place of 21 to 23.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("26,27,29", clicks(0));
		// A default image name that does not resolve gives null.
		assertEquals(null, new MopubManager().setUpDefaultAdImage("missing"));
	}

	@Test
	public void interstitialShownWhenItLoadsOrFailedWithoutId() throws Exception {
		// Asking to show the interstitial before it has loaded opens no dialog yet; once the
		// looper runs, three 4 results have been shown and the dialog is up.
		ADManager.adCreate(0, 3);
		ADManager.setVisibleAdFull(0, 1);
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals("4,4,4", said("ad"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		for (int i = 0; i < 2; i++) {	// the one loaded after it, then, once that is spent, a new one
			ShadowDialog.getLatestDialog().dismiss();
			ADManager.setVisibleAdFull(0, 1);
			idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}

		ADManager.destroy(3);
		ADManager.setVisibleAdFull(0, 1);	// after its destroy: nothing to show
		// With no id, the re-created interstitial fails and reports 30.
		ADManager.setMopubID(3, null);
		ADManager.adCreate(0, 3);
		assertEquals("4,4,4,4,4,4,30", said("ad"));
	}
}
