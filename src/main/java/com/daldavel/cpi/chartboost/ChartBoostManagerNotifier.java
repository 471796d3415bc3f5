package com.daldavel.cpi.chartboost;

/**
 * Java receiver of ChartBoostManager results: 0 request, 1 closed by disable, 2 disable failed
 * while paused, 3 shown, 4 load refused while disabled, 5 close, 6 click.
 */
public interface ChartBoostManagerNotifier {
	/**
	 * MainActivity shows each code as a "chartboost:" line, which ChartBoostTest reads.
	 */
	void onChartboostResultInUi(int callbackMsg);
}
