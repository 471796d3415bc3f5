/*
 * Sends accelerometer events through a shadow sensor to the activity's GyroManager and checks the
 * tilt values it keeps. launch is overridden to register the sensor before the activity starts and
 * then moves the test clock on five minutes. Each launch takes its first event as it is, so
 * firstTilt shows only how the axes are mapped for a given screen rotation.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.daldavel.ad.Launched;
import com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

// instrumented so that GyroManager reads the test's clock
@Config(instrumentedPackages = "com.daldavel.wrapper")
public class TiltTest extends Launched {
	private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Override
	protected MainActivity launch() throws Exception {
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		super.launch();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		return activity;
	}

	private float[] tilt(float x, float y, float z) {
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
		return activity.getGyroManager().getGyro().clone();
	}

	@Test
	public void tiltIsSmoothedAndTheFirstEventTakenAsItIs() throws Exception {
		launch();
		assertArrayEquals(new float[] {1, 2, 3}, tilt(1, 2, 3), 1e-4f);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		// After 100 ms each axis moves 70% of the way: 1 + 0.7·(11 − 1) = 8 and 3 + 0.7·(13 − 3) =
		// 10.
		assertArrayEquals(new float[] {8, 2, 10}, tilt(11, 2, 13), 1e-3f);
		// No time has passed, so this reading changes nothing.
		assertArrayEquals(new float[] {8, 2, 10}, tilt(0, 0, 0), 1e-3f);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		// After two seconds the reading is taken whole.
		assertArrayEquals(new float[] {4, 5, 6}, tilt(4, 5, 6), 1e-4f);
	}

	private float[] firstTilt(int rotation) throws Exception {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		launch();
		return tilt(1, 2, 3);
	}

	@Test
	public void axesSwapForLandscapeOrARotatedScreen() throws Exception {
		// At 90 degrees x takes the reading's y and y takes minus its x, so (1, 2, 3) gives (2,
		// −1, 3).
		assertArrayEquals(new float[] {2, -1, 3}, firstTilt(Surface.ROTATION_90), 1e-4f);
		RuntimeEnvironment.setQualifiers("+land");
		// A landscape screen at rotation 0 swaps the axes the same way, and rotation 270 undoes
		// the swap.
		assertArrayEquals(new float[] {2, -1, 3}, firstTilt(Surface.ROTATION_0), 1e-4f);
		assertArrayEquals(new float[] {1, 2, 3}, firstTilt(Surface.ROTATION_270), 1e-4f);
	}
}
