/*
 * Handles a tap on a push notification: reads the "active" extra, opens a web link or launches the
 * component named in the extras, and finishes in every case without showing anything. A null
 * active value opens nothing.
 */
package com.daldavel.module.c2dm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by a push notification: opens the "web:" link or the app, as ShowMsgActivity's Show
 * does with "active", then finishes.
 */
public class NotificationMessage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String active = intent.getStringExtra("active");
		if ( active != null ) {
			if ( active.startsWith("web") ) {
				if ( active.startsWith("http", 4) ) {
					active = active.substring(4);
				} else {
					active = "http://" + active.substring(4);
				}
				Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(active) );
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else if ( active.startsWith("app") ) {
				// Starts the component named by the packageName and className extras as a launcher
				// would.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(new ComponentName(intent.getStringExtra("packageName"), intent.getStringExtra("className")));
				startActivity(i);
			}
		}
		finish();
	}
}
