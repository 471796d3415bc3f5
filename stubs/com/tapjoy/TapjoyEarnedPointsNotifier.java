package com.tapjoy;

// SKELETON: to be completed
public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
