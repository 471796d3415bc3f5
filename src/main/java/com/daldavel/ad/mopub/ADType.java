package com.daldavel.ad.mopub;

/**
 * Ad slot sizes; ADManager passes its ADSize 0..3 to the same switch in MopubManager.
 */
public interface ADType {
	/**
	 * These must equal ADManager's ADSize numbers, since both feed one switch.
	 */
	int SIZE_320X50 = 0;
	int SIZE_300X250 = 1;
	int SIZE_728X90 = 2;
	int SIZE_FULL = 3;
}
