package com.daldavel.wrapper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Surface;

/**
 * Smooths raw sensor values with a time-weighted blend and swaps axes to match the screen
 * orientation.
 */
public class GyroManager implements SensorEventListener{
	private float[] gyro = new float[3];
	private long g_preTime;
	private long g_curTime;
	private int mRotation = 0;
	private int mOrientation = 0;
	
	public GyroManager() {
		// Default orientation 1 means portrait with rotation 0.
		this(1);
	}
	public GyroManager(int _orientation) {
		this(_orientation, 0);
	}
	
	public GyroManager(int _orientation, int _rotation) {
		mOrientation = _orientation;
		mRotation = _rotation;
	}
	
	public float[] getGyro(){
		return gyro;
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Only orientation 1 or 2 is handled; any other value leaves gyro unchanged.
		if( mOrientation == 1 ){ // PORTRAIT
			switch ( mRotation ) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				PortraitSenser( event );
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				LandscapeSenser( event );
				break;
			}
		} else if( mOrientation == 2 ){ // LANDSCAPE
			switch ( mRotation ) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				LandscapeSenser( event );
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				PortraitSenser( event );
				break;
			}
		}
	}
	
	/**
	 * Blend weight grows with elapsed time, e.g. 100 ms gives 0.7 of the new value and 0.3 of the
	 * old. From about 143 ms the weight is held at 1, so the first event takes its values as they are.
	 */
	private void PortraitSenser( SensorEvent event ){
		float[] value = event.values;
		g_preTime = g_curTime;
		g_curTime = System.currentTimeMillis();
		float diffTime = Math.min(1F, ( g_curTime - g_preTime) * 0.007F);	
		gyro[0] = value[0] * diffTime + gyro[0] * (1 - diffTime);
		gyro[1] = value[1] * diffTime + gyro[1] * (1 - diffTime);
		gyro[2] = value[2] * diffTime + gyro[2] * (1 - diffTime);
	}
	private void LandscapeSenser( SensorEvent event ){
		float[] value = event.values;
		g_preTime = g_curTime;
		g_curTime = System.currentTimeMillis();
		float diffTime = Math.min(1F, ( g_curTime - g_preTime) * 0.007F);
		gyro[0] = value[1] * diffTime + gyro[0] * (1 - diffTime);
		// Landscape maps sensor y to x and negated sensor x to y so tilt stays screen-relative.
		gyro[1] = -value[0] * diffTime + gyro[1] * (1 - diffTime);
		gyro[2] = value[2] * diffTime + gyro[2] * (1 - diffTime);
	}
}
