/*
 * Drives the launcher's Google in-app billing object as the game engine would and plays the
 * system's side by running each BillingService the code starts, then checks the "billing: " lines
 * written to the screen, the purchase and sent rows in the billing database and the confirm key
 * kept in DefaultBilling.propertyUtil. Every test calls initialize first, then buys or restores.
 * MarketBillingService.setNextPurchaseState picks the state of the next order; without it the buy
 * comes back canceled. buyFinish and storeStart then send, or resend, whatever is pending.
 */
package com.daldavel.module.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.MarketBillingService;
import com.android.vending.billing.BillingDatabase;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.Utility;
import com.daldavel.ad.Launched;
import com.daldavel.module.inapp.googleinapp.GoogleInAppBilling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * In-app billing through the launcher's billing object: the test calls it as the engine would and
 * plays the system's part (it runs the BillingService the code started).
 */
public class GoogleInAppBillingTest extends Launched {
	private Application app;
	private TextView screen;
	private GoogleInAppBilling billing;
	private ConnectivityManager network;
	private BillingDatabase db;

	@Before
	public void start() throws Exception {
		launch();
		app = RuntimeEnvironment.getApplication();
		// The first child of the content view; await collects the lines of its text that start
		// with "billing: ".
		screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		billing = activity.getBilling();
		network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A second handle on the billing database, used only to read back the rows the billing
		// code writes.
		db = new BillingDatabase(app);
	}

	@After
	public void settle() throws Exception {
		// With n at 0, await only waits for threads running googleinapp code to end, so db is
		// closed after they finish writing.
		await(0);
		db.close();
	}

	@Test
	public void paidBuyIsVerifiedThenConfirmedByBuyFinish() throws Exception {
		// With the third argument true, a verified buy is kept as a sent row and reported
		// BUY_SUCCESS; the test that passes false sees the signed data instead.
		billing.initialize(new String[] { "gem" }, "app", true, 1);
		MarketBillingService.setNextPurchaseState(0);
		buy("ok1");
		assertEquals("billing: 2 gem ok1 BUY_SUCCESS", await(1));
		// Columns 1 to 3 of the sent row hold the item id, the order key and the purchase state.
		String[] sended = db.getSendedData()[0];
		assertEquals("gem ok1 0", sended[1] + " " + sended[2] + " " + sended[3]);
		// Once the buy is verified, the confirm key is a string of digits and the purchase row is
		// already gone.
		assertTrue(key().matches("\\d+") && db.getPurchaseData().length == 0);
		billing.buyFinish();
		assertEquals("billing: 6 gem ok1 SEND_LOG_SUCCESS", await(2));
		// A sent log leaves the key empty, not null.
		assertEquals("", key());
		assertEquals(0, db.getSendedData().length);
	}

	@Test
	public void withoutAutoLoggingBuyShowsTheSignedDataUntilBuyFinish() throws Exception {
		billing.initialize(new String[] { "gem" }, "app", false, 1);
		MarketBillingService.setNextPurchaseState(0);
		// The quote mark in the order key must reach both the stored row and the screen line
		// unchanged.
		buy("it's ok");
		String[] row = db.getPurchaseData()[0];
		// The line ends with the row's signed data and its signature, joined by "|".
		String line = "billing: 2 gem it's ok " + row[0] + "|" + row[1];
		assertEquals(line, await(1));
		billing.storeStart();
		assertEquals(line, await(2));
		billing.buyFinish();
		assertEquals(0, db.getPurchaseData().length);
		// The key was never set, unlike the empty string that a sent log leaves.
		assertNull(key());
	}

	@Test
	public void tamperedRefundedAndUnpaidOrdersFailAndLeaveNothing() throws Exception {
		billing.initialize(new String[] { "gem" }, "app", true, 1);
		String data = new JSONObject().put(Utility.getString(4), new JSONArray().put(new JSONObject()
				.put(Utility.getString(6), 1).put(Utility.getString(8), "gem").put(Utility.getString(9), 0)
				.put(Utility.getString(11), "ok0"))).toString();
		// Stored with "gem" changed to "gold" but with the signature of the unchanged data, so it
		// fails verification; it is reported ahead of the refunded buy.
		db.insertPurchase(data.replace("gem", "gold"), MarketBillingService.sign(data));
		MarketBillingService.setNextPurchaseState(2);
		buy("ok3");
		assertEquals("billing: 3 gold ok0 Verification failed - signature does not match the transaction", await(1));
		assertEquals("billing: 3 gem ok3 Item Refunded", await(2));
		// No state is set, so the order comes back canceled.
		buy("ok4");
		assertEquals("billing: 3 gem ok4 Market canceled", await(3));
		assertEquals(0, db.getPurchaseData().length + db.getSendedData().length);
		assertNull(key());
	}

	@Test
	public void restoreBringsBackThePaidItems() throws Exception {
		billing.initialize(new String[] { "gem" }, "app", true, 1);
		billing.restoreItem("hub");
		service();
		service();
		// With nothing paid yet, the restore reports "Orders Nothing" with an empty item id and
		// order key.
		assertEquals("billing: 5   Orders Nothing", await(1));
		MarketBillingService.setNextPurchaseState(0);
		buy("ok5");
		assertEquals("billing: 2 gem ok5 BUY_SUCCESS", await(2));
		billing.buyFinish();
		assertEquals("billing: 6 gem ok5 SEND_LOG_SUCCESS", await(3));
		MarketBillingService.setNextPurchaseState(0);
		// "gold" is missing from initialize's list, yet it is bought and later restored like
		// "gem".
		buy("gold", "ok7");
		assertEquals("billing: 2 gold ok7 BUY_SUCCESS", await(4));
		billing.buyFinish();
		assertEquals("billing: 6 gold ok7 SEND_LOG_SUCCESS", await(5));
		billing.restoreItem("hub");
		service();
		service();
		String first = await(6);
		billing.storeStart();
		// The order of the two restored items is not fixed, so the lines are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("billing: 5 gem ok5 RESTORE_SUCCESS", "billing: 5 gold ok7 RESTORE_SUCCESS")),
				new HashSet<String>(Arrays.asList(first, await(7))));
		assertEquals(0, db.getSendedData().length);
	}

	@Test
	public void storeStartSendsWhatIsPending() throws Exception {
		billing.initialize(new String[] { "gem" }, "app", true, 1);
		MarketBillingService.setNextPurchaseState(0);
		buy("ok6");
		assertEquals("billing: 2 gem ok6 BUY_SUCCESS", await(1));
		billing.storeStart();
		// A buy that has not been finished is shown again with the same line.
		assertEquals("billing: 2 gem ok6 BUY_SUCCESS", await(2));
		String key = key();
		NetworkInfo info = network.getActiveNetworkInfo();
		// The network is down only for the buyFinish call, which fails and keeps the key.
		shadowOf(network).setActiveNetworkInfo(null);
		billing.buyFinish();
		shadowOf(network).setActiveNetworkInfo(info);
		assertEquals("billing: 3   Network connection is down", await(3));
		assertEquals(key, key());
		billing.storeStart();
		assertEquals("billing: 6 gem ok6 SEND_LOG_SUCCESS", await(4));
		assertEquals("", key());
		// Putting back a key that has already been sent makes storeStart send it again; the answer
		// is a rejection.
		DefaultBilling.propertyUtil.setProperty("confirmkey", key);
		billing.storeStart();
		assertEquals("billing: 7 gem ok6 confirmkey not issued or already confirmed", await(5));
	}

	@Test
	public void refusedBuysFail() throws Exception {
		billing.initialize(new String[] { "gem" }, "app", true, 1);
		buy("");
		assertEquals("billing: 3 gem  Market canceled", await(1));
		// MarketBillingService answers an empty item id with code 4, and it comes back as an
		// ErrorCode line.
		buy("", "e1");
		assertEquals("billing: 3  e1 ErrorCode : 15-4", await(2));
		billing.buyItem("gem", 1, "hub", "e2");
		// The service has not run, so the first buy is still in progress and this one is refused
		// with a toast.
		billing.buyItem("gem", 1, "hub", "e3");
		assertEquals("Found previous progress.", ShadowToast.getTextOfLatestToast());
		shadowOf(network).setActiveNetworkInfo(null);
		billing.buyItem("gem", 1, "hub", "e4");
		assertEquals("billing: 3   Network connection is down", await(3));
	}

	private void buy(String orderKey) {
		buy("gem", orderKey);
	}

	private void buy(String pid, String orderKey) {
		billing.buyItem(pid, 1, "hub", orderKey);
		// Each service call runs one started BillingService; a buy takes two.
		service();
		service();
	}

	/** Plays the system: runs the BillingService the code started. */
	private void service() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()).getComponent() == null);
		// The intent is delivered as start id 1, and idle then runs the answers posted to the main
		// thread.
		Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
		idle();
	}

	private static String key() {
		return DefaultBilling.propertyUtil.getProperty("confirmkey");
	}

	/** Waits (bounded) for billing's threads to end and n billing lines on the screen: the n-th. */
	private String await(int n) throws InterruptedException {
		List<String> lines = new ArrayList<String>();
		// Up to 500 passes of 10 ms, until there are n lines and no thread's stack mentions
		// googleinapp; if the bound runs out first, get throws and the test fails.
		for (int i = 0; i < 500 && (lines.size() < n || Thread.getAllStackTraces().values().stream()
				.anyMatch(s -> Arrays.toString(s).contains("googleinapp."))); i++) {
			Thread.sleep(10);
			idle();
			// Rebuilt from the whole screen on each pass, so n counts every billing line since
			// launch.
			lines.clear();
			for (String line : screen.getText().toString().split("\n"))
				if (line.startsWith("billing: "))
					lines.add(line);
		}
		return n == 0 ? null : lines.get(n - 1);
	}
}
