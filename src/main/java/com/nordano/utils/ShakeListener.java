package com.nordano.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells its listener when the device is shaken, judged from the accelerometer.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private static final int TIME_THRESHOLD = 100; // ms between measured samples
	private static final int SHAKE_TIMEOUT = 1000; // ms within which the counts must come
	private static final int SHAKE_DURATION = 500; // ms at least between two shakes
	private static final int SHAKE_COUNT = 3;

	// speed above which a sample counts; lowered by a higher sensitivity
	private static int forceThreshold = 400 + (100 - 50) * 12;

	private final SensorManager sensorManager;
	private OnShakeListener shakeListener;
	private float lastX, lastY, lastZ;
	private long lastTime;
	private long lastForce;
	private long lastShake;
	private int shakeCount;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		shakeListener = listener;
	}

	/**
	 * @param value 0 (hard shakes only) to 100 (light shakes count)
	 */
	public static void setSensitivity(int value) {
		forceThreshold = 400 + (100 - value) * 12;
	}

	public void resume() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = SystemClock.uptimeMillis();
		if (now - lastForce > SHAKE_TIMEOUT)
			shakeCount = 0;

		if (now - lastTime > TIME_THRESHOLD) {
			long diff = now - lastTime;
			float x = event.values[0], y = event.values[1], z = event.values[2];
			float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diff * 10000;
			if (speed > forceThreshold) {
				if (++shakeCount >= SHAKE_COUNT && now - lastShake > SHAKE_DURATION) {
					lastShake = now;
					shakeCount = 0;
					if (shakeListener != null)
						shakeListener.onShake();
				}
				lastForce = now;
			}
			lastTime = now;
			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}
}
