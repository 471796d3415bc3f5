package com.daldavel.wrapper;

import android.content.res.Configuration;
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
		// The default is portrait with rotation 0.
		this(Configuration.ORIENTATION_PORTRAIT);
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
		// Only portrait or landscape is handled; any other value leaves gyro unchanged.
		if( mOrientation == Configuration.ORIENTATION_PORTRAIT ){
			switch ( mRotation ) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				PortraitSensor( event );
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				LandscapeSensor( event );
				break;
			}
		} else if( mOrientation == Configuration.ORIENTATION_LANDSCAPE ){
			switch ( mRotation ) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				LandscapeSensor( event );
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				PortraitSensor( event );
				break;
			}
		}
	}
	
	/**
	 * Blend weight grows with elapsed time, e.g. 100 ms gives 0.7 of the new value and 0.3 of the
	 * old. From about 143 ms the weight is held at 1, so the first event takes its values as they are.
	 */
	private void PortraitSensor( SensorEvent event ){
		float[] value = event.values;
		g_preTime = g_curTime;
		g_curTime = System.currentTimeMillis();
		float weight = Math.min(1F, ( g_curTime - g_preTime) * 0.007F);	
		gyro[0] = value[0] * weight + gyro[0] * (1 - weight);
		gyro[1] = value[1] * weight + gyro[1] * (1 - weight);
		gyro[2] = value[2] * weight + gyro[2] * (1 - weight);
	}
	private void LandscapeSensor( SensorEvent event ){
		float[] value = event.values;
		g_preTime = g_curTime;
		g_curTime = System.currentTimeMillis();
		float weight = Math.min(1F, ( g_curTime - g_preTime) * 0.007F);
		gyro[0] = value[1] * weight + gyro[0] * (1 - weight);
		// Landscape maps sensor y to x and negated sensor x to y so tilt stays screen-relative.
		gyro[1] = -value[0] * weight + gyro[1] * (1 - weight);
		gyro[2] = value[2] * weight + gyro[2] * (1 - weight);
	}
}
