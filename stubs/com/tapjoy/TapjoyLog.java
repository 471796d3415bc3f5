// Stand-in for the Tapjoy SDK's log switch: the stand-in's requests are logged while it is on.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	private static boolean enabled = false;

	public static void enableLogging(boolean enable) { enabled = enable; }

	static void i(String msg) {
		if (enabled)
			Log.i("TapjoyConnect", msg);
	}
}
