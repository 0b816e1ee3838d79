/*
 * Stand-in for the head-tracking library's motion sensor (a device): one instance per process over
 * Android's SensorManager rotation-vector sensor, with the members VRVideoView and VRRenderer use.
 */
package com.motion.sensor.tracking.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MotionSensor implements SensorEventListener {
    private static MotionSensor instance;

    private final SensorManager manager;
    private final Sensor sensor;
    private float[] rotationVector = null;
    private boolean started = false;
    private boolean hasReading = false;

    public static synchronized MotionSensor getInstance(Context context) {
        if (instance == null) {
            instance = new MotionSensor(context.getApplicationContext());
        }
        return instance;
    }

    private MotionSensor(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = null;
        if (manager != null) {
            rotation = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotation == null) {
                rotation = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
        }
        sensor = rotation;
    }

    public boolean isPresent() {
        return sensor != null;
    }

    public synchronized void start() {
        if (!started && sensor != null) {
            started = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public synchronized void stop() {
        if (started) {
            manager.unregisterListener(this);
            started = false;
            hasReading = false;
        }
    }

    /**
     * Fills the 16-float matrix with the device's rotation (row-major, device to world, as
     * SensorManager gives it). Returns false while there is no reading.
     */
    public synchronized boolean getRotationMatrix(float[] matrix) {
        if (!hasReading) {
            return false;
        }
        SensorManager.getRotationMatrixFromVector(matrix, rotationVector);
        return true;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Some devices report more than 4 values, which getRotationMatrixFromVector rejects.
        rotationVector = java.util.Arrays.copyOf(event.values, Math.min(event.values.length, 4));
        hasReading = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
