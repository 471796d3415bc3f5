// Stand-in for the Tapjoy SDK's earned points notifier: told when the balance grew since it was last read.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
