package com.daldavel.wrapper;

/**
 * One shared instance, fetched by WrapperActivity.
 */
public class SoundManager {
	/**
	 * Created when the class loads; every call returns this one object.
	 */
	private static final SoundManager instance = new SoundManager();

	public static SoundManager getInstance() {
		return instance;
	}
}
