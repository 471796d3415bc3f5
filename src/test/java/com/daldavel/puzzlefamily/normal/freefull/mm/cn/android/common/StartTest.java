package com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldavel.ad.Launched;
import com.daldavel.ad.mopub.ADManager;

import org.junit.Test;

/**
 * The start: opens the launcher with the replacement servers up and prints what its screen shows
 * (README: the start command runs this).
 */
public class StartTest extends Launched {

	@Test
	public void launcherOpensAndItsModulesAreLive() throws Exception {
		launch();

		ADManager.setMopubID(0, "banner-unit");
		ADManager.adCreate(0, 0);
		ADManager.setVisibleAdBanner(0, 1);
		idle();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content holds two children, and the banner container is the second.
		assertEquals(2, content.getChildCount());
		ViewGroup banner = (ViewGroup) content.getChildAt(1);
		// Its second child must be visible after setVisibleAdBanner.
		assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
		System.out.println(describe(content, ""));
		ADManager.destroy(0);
		idle();
		// destroy empties the banner container.
		assertEquals(0, banner.getChildCount());
	}

	/** What the screen shows: each view, whether it is hidden, and any text. */
	static String describe(View v, String indent) {
		// Walks depth first, each level two spaces deeper. Any visibility other than VISIBLE
		// counts as hidden.
		StringBuilder sb = new StringBuilder(indent + v.getClass().getSimpleName()
				+ (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (v instanceof TextView)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append('\n').append(describe(((ViewGroup) v).getChildAt(i), indent + "  "));
		return sb.toString();
	}
}
