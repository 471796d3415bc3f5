/*
 * Calls TapjoyManager's static methods after a connect with the earned-points notifier set, and
 * checks the pages opened, the stored paid-app action id and the reports said under "tapjoy". Each
 * report is a number, the currency and a point total, joined by commas.
 */
package com.daldavel.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.daldavel.ad.Launched;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TapjoyTest extends Launched {
	@Before
	public void connect() throws Exception {
		launch();
		TapjoyManager.setConnectInfo("app", "secret");
		TapjoyManager.tapjoyConnect();
		activity.getTapjoyManager().setEarnedPointsNotifier();
	}

	private static String opened() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void tapjoyJob() {
		TapjoyManager.setUserID("u7");
		TapjoyManager.showOffers();
		assertEquals("http://offers.tapjoy.example/offers?app_id=app&user_id=u7", opened());
		TapjoyManager.showOffersWithCurrencyID("gold", true);
		assertEquals("http://offers.tapjoy.example/offers?app_id=app&user_id=u7&currency_id=gold&currency_selector=1", opened());
		TapjoyManager.setActionID("act");
		TapjoyManager.enablePaidApp();
		assertEquals("act", activity.getSharedPreferences("tapjoy", Context.MODE_PRIVATE).getString("paidAppActionID", null));

		TapjoyManager.getFeaturedApp();
		// The featured-app answer is reported with a total of 0, since nothing has been awarded
		// yet.
		assertEquals("2 points 0", said("tapjoy"));
		assertEquals("http://offers.tapjoy.example/featured?app_id=app&user_id=u7", opened());
		TapjoyManager.awardPoints(10);
		idle();	// each answer is shown before the next arrives, as over a network
		TapjoyManager.spendPoints(3);
		assertEquals("2 points 0,4 points 10,3 points 7", said("tapjoy"));
		TapjoyManager.getPoints();
		idle();
		TapjoyConnect.getTapjoyConnectInstance().completeOffer(5);
		TapjoyManager.getPoints();	// told twice, once as earned
		assertEquals("2 points 0,4 points 10,3 points 7,1 points 7,1 points 12,1 points 12", said("tapjoy"));
	}

	@Test
	public void notifierSetOnAManagerBuiltWithoutOne() {
		// Built without a notifier and given one afterwards, the manager still reports the award.
		new TapjoyManager(activity, null).setNotifier(activity);
		TapjoyManager.awardPoints(2);
		assertEquals("4 points 2", said("tapjoy"));
	}

	@Test
	public void balanceRules() {
		TapjoyManager.awardPoints(5);
		idle();
		TapjoyManager.getPoints();
		idle();
		for (int spend : new int[] {6, 5, 1}) {
			TapjoyManager.spendPoints(spend);
			idle();
		}
		TapjoyManager.getPoints();
		// From 5, spending 6 fails and is reported as -3 with the total still 5; spending 5 leaves
		// 0, and then spending 1 fails.
		assertEquals("4 points 5,1 points 5,-3 points 5,3 points 0,-3 points 0,1 points 0", said("tapjoy"));
	}
}
