/*
 * Streams accelerometer, gyroscope and gravity readings from Android's SensorManager to the native
 * AR engine. A single process-wide instance owns a background HandlerThread on which sensor events
 * arrive. start looks up the three sensors, reports a missing one through onSensorErrorNative with
 * codes 6 to 9, and registers one shared listener for all of them. The listener turns each event's
 * nanosecond timestamp into wall-clock seconds anchored at that sensor's first samples and
 * forwards the values through onIMUDataNative. stop unregisters the listener, and the static
 * CheckSensorAccessible can be called before any instance exists.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.insightar.ar.AREnginesAvailability;
import com.netease.insightar.commonbase.utils.InsightLog;

public class IMUInterface {

    private final static String TAG = "IMUInterface";

    /**
     * Indexes into sampleCounts, firstEventTimes and firstWallTimes; the same value is the sensor
     * id passed to onIMUDataNative.
     */
    private final static int SENSOR_ACCEL = 0;
    private final static int SENSOR_GYRO = 1;
    private final static int SENSOR_GRAVITY = 2;

    private final static int STATE_STOPPED = 0;
    private final static int STATE_RUNNING = 1;

    private SensorManager sensorManager = null;
    private Sensor accelSensor;
    private Sensor gyroSensor;
    private Sensor gravitySensor;


    /**
     * Sensor.TYPE_* values chosen in start; the listener compares each event's type against them
     * to route it.
     */
    private int accelType;
    private int gyroType;
    private int gravityType;

    /**
     * Becomes STATE_RUNNING only after all three listeners are registered; while it is
     * STATE_STOPPED the listener drops events.
     */
    private int state = STATE_STOPPED;

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Per sensor: 0 before any event and 1 after the first event sets the wall-clock anchor; the
     * second event takes it to 3, and each later event adds one.
     */
    private int[] sampleCounts = new int[3];
    /**
     * Sensor-clock time in seconds of each sensor's second event, subtracted from later
     * timestamps.
     */
    private double[] firstEventTimes = new double[3];
    /**
     * Wall-clock seconds taken at each sensor's first event.
     */
    private double[] firstWallTimes = new double[4];


    private double[] accelValues = new double[3];
    private double[] gyroValues = new double[3];
    private double[] gravityValues = new double[3];


    private int unusedCounter =  0;


    private static IMUInterface instance = null;

    /**
     * Checks for the accelerometer, then the gyroscope, then gravity, and logs the first one
     * missing. Returns the value of AREnginesAvailability.Available, or of Device_NO_IMU when a
     * sensor or the SensorManager is missing.
     */
    public static int CheckSensorAccessible(final Context context){
        boolean sensorAccessible = false;
        String noSensorMsg="";
        SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr == null) {
            InsightLog.e(TAG, "Could not get SensorManager");
            return  AREnginesAvailability.Device_NO_IMU.getValue();
        } else {
            Sensor accelSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor gyroSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            Sensor gravitySensor = sensorMgr.getDefaultSensor(Sensor.TYPE_GRAVITY);

            if (accelSensor == null) {
                noSensorMsg="Acceleration";
                sensorAccessible = false;
            } else if (gyroSensor == null) {
                noSensorMsg="Gyroscope";
                sensorAccessible = false;
            }else if(gravitySensor==null){
                noSensorMsg="Gravity";
                sensorAccessible = false;
            }else {
                noSensorMsg="";
                sensorAccessible = true;
            }
        }
        if(!sensorAccessible){
            InsightLog.e(TAG, "Could not get "+noSensorMsg);
            return  AREnginesAvailability.Device_NO_IMU.getValue();
        }else {
           return  AREnginesAvailability.Available.getValue();
        }
    }

    /**
     * Private, so getInstance is the only way to create it. The handler thread starts here and is
     * quit only in finalize, not in stop.
     */
    private IMUInterface() {
        state = STATE_STOPPED;
        startThread();
    }

    private void stopThread() {
        handlerThread.quit();
        handler = null;
        handlerThread = null;
    }

    private void startThread() {
        // Quits any existing looper thread before creating the new one.
        if (handlerThread != null) {
            stopThread();
        }
        handlerThread = new HandlerThread("IMU");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public synchronized static IMUInterface getInstance() {
        if (instance == null) {
            instance = new IMUInterface();
        }
        return instance;
    }

    private native void onIMUDataNative(int sensor, double[] values, double timestamp);

    private native void onSensorErrorNative(int error);

    private native void onSensorStartedNative();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (handlerThread != null) {
            stopThread();
        }
    }


    public double[] getFPS() {
        double[] fpsArray = new double[3];
        for (int i = 0; i < 3; i++) {
            // Sample count divided by the seconds from that sensor's second event to now on the
            // elapsedRealtimeNanos clock; for example, 402 samples over 2 s gives 201.
            fpsArray[i] = sampleCounts[i] / (SystemClock.elapsedRealtimeNanos() * 1.0e-9 - firstEventTimes[i]);
        }
        return fpsArray;
    }


    public int start(Context context) {
        // Calling start again while running does nothing, returns 0 and keeps the existing
        // registrations.
        if (state == STATE_RUNNING) {
            return 0;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            InsightLog.e(TAG, "Cannot access SensorManager");
            state = STATE_STOPPED;
            onSensorErrorNative(6);
            return 6;
        }
        // The accelerometer is looked up only while accelSensor is null, so later starts reuse the
        // first Sensor found; TYPE_ACCELEROMETER is the only type ever assigned to accelType.
        if (accelSensor == null) {
            InsightLog.w(TAG, "Sensor TYPE_ACCELEROMETER_UNCALIBRATED not available,use TYPE_ACCELEROMETER");
            accelType = Sensor.TYPE_ACCELEROMETER;
            accelSensor = sensorManager.getDefaultSensor(accelType);
        }

        // Prefers the uncalibrated gyroscope, whose events also carry drift estimates that the
        // listener subtracts, and falls back to the calibrated one.
        gyroType = Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
        gyroSensor = sensorManager.getDefaultSensor(gyroType);
        InsightLog.i(TAG, "use TYPE_GYROSCOPE_UNCALIBRATED Sensor");

        if (gyroSensor == null) {
            InsightLog.w(TAG, "Sensor TYPE_GYROSCOPE_UNCALIBRATED not available,use TYPE_GYROSCOPE");
            gyroType = Sensor.TYPE_GYROSCOPE;
            gyroSensor = sensorManager.getDefaultSensor(gyroType);
        }

        gravityType = Sensor.TYPE_GRAVITY;
        gravitySensor = sensorManager.getDefaultSensor(gravityType);

        // These checks run after all lookups, in accelerometer, gyroscope, gravity order, so only
        // the first missing sensor is reported; on these returns nothing is registered and state
        // stays unchanged.
        if (accelSensor == null) {
            InsightLog.e(TAG, "No acce Sensor");
            onSensorErrorNative(7);
            return 7;
        }
        if (gyroSensor == null) {
            InsightLog.e(TAG, "No gyro Sensor");
            onSensorErrorNative(8);
            return 8;
        }
        if (gravitySensor == null) {
            InsightLog.e(TAG, "No grav Sensor");
            onSensorErrorNative(9);
            return 9;
        }

        // Counters are reset before registering, so each sensor's first event after this start
        // takes a new wall-clock anchor.
        sampleCounts[0] = 0;
        sampleCounts[1] = 0;
        sampleCounts[2] = 0;
        firstEventTimes[0] = 0;
        firstEventTimes[1] = 0;
        firstEventTimes[2] = 0;

        if (accelSensor != null) {
            // 2500 is a requested sampling period in microseconds, about 400 Hz; events are
            // delivered on the IMU handler thread, not on the caller's thread.
            sensorManager.registerListener(sensorListener, accelSensor, 2500, handler);
        }

        if (gyroSensor != null) {
            sensorManager.registerListener(sensorListener, gyroSensor, 2500, handler);
        }

        if (gravitySensor != null) {
            sensorManager.registerListener(sensorListener, gravitySensor, 2500, handler);
        }

        state = STATE_RUNNING;

        return 0;
    }

    /**
     * Unregisters all three sensors but keeps the Sensor objects and the handler thread. Clearing
     * sensorManager makes the next start fetch it again.
     */
    public void stop() {
        if (state == STATE_STOPPED) {
            return;
        }
        if (accelSensor != null) {
            sensorManager.unregisterListener(sensorListener, accelSensor);
        }
        if (gyroSensor != null) {
            sensorManager.unregisterListener(sensorListener, gyroSensor);
        }

        if (gravitySensor != null) {
            sensorManager.unregisterListener(sensorListener, gravitySensor);
        }

        sensorManager = null;
        state = STATE_STOPPED;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
           // Drops events that are still queued on the handler thread after stop has run.
           if (state == STATE_STOPPED) {
                return;
            }
            // SensorEvent.timestamp is in nanoseconds, so 50030000000 becomes 50.03 s.
            double eventSeconds = event.timestamp * 1.0e-9;

            if (event.sensor.getType() == accelType) {
                accelValues[0] = event.values[0];
                accelValues[1] = event.values[1];
                accelValues[2] = event.values[2];

                // The first event only records the wall-clock anchor; its values are not
                // forwarded. Only the accelerometer's first event calls onSensorStartedNative.
                if (sampleCounts[SENSOR_ACCEL] == 0) {
                    firstWallTimes[SENSOR_ACCEL] = System.currentTimeMillis() * 0.001;
                    sampleCounts[SENSOR_ACCEL]++;
                    onSensorStartedNative();
                } else if (sampleCounts[SENSOR_ACCEL] == 1) {
                    firstEventTimes[SENSOR_ACCEL] = event.timestamp * 1.0e-9;
                    sampleCounts[SENSOR_ACCEL]++;
                }
                if (sampleCounts[SENSOR_ACCEL] > 1) {
                    sampleCounts[SENSOR_ACCEL]++;
                    // Forwarded time is the anchor plus the time since the second event. With the
                    // anchor at 1000.000 s and the second event at 50.010 s, an event at 50.030 s
                    // is sent as 1000.020. The same array is passed on every call and is
                    // overwritten by the next event.
                    onIMUDataNative(SENSOR_ACCEL, accelValues, firstWallTimes[SENSOR_ACCEL] + eventSeconds - firstEventTimes[SENSOR_ACCEL]);
                }
            }  else if (event.sensor.getType() == gyroType) {
                // Uncalibrated gyroscope events carry raw rates in values[0..2] and estimated
                // drift in values[3..5]; subtracting gives corrected rates, so 0.12 - 0.02 gives
                // 0.10 rad/s.
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
                    gyroValues[0] = event.values[0] - event.values[3];
                    gyroValues[1] = event.values[1] - event.values[4];
                    gyroValues[2] = event.values[2] - event.values[5];
                }else{
                    gyroValues[0] = event.values[0];
                    gyroValues[1] = event.values[1];
                    gyroValues[2] = event.values[2];
                }

                // Uses the same two-event anchoring as the accelerometer, but sends no start
                // notification.
                if (sampleCounts[SENSOR_GYRO] == 0) {
                    firstWallTimes[SENSOR_GYRO] = System.currentTimeMillis() * 0.001;
                    sampleCounts[SENSOR_GYRO]++;
                } else if (sampleCounts[SENSOR_GYRO] == 1) {
                    firstEventTimes[SENSOR_GYRO] = event.timestamp * 1.0e-9;
                    sampleCounts[SENSOR_GYRO]++;
                }
                if (sampleCounts[SENSOR_GYRO] > 1) {
                    sampleCounts[SENSOR_GYRO]++;
                    onIMUDataNative(SENSOR_GYRO, gyroValues, firstWallTimes[SENSOR_GYRO] + eventSeconds - firstEventTimes[SENSOR_GYRO]);
                }
            } else if (event.sensor.getType() == gravityType) {
                gravityValues[0] = event.values[0];
                gravityValues[1] = event.values[1];
                gravityValues[2] = event.values[2];
                // Gravity follows the same anchoring; its values are always forwarded as
                // delivered.
                if (sampleCounts[SENSOR_GRAVITY] == 0) {
                    firstWallTimes[SENSOR_GRAVITY] = System.currentTimeMillis() * 0.001;
                    sampleCounts[SENSOR_GRAVITY]++;
                } else if (sampleCounts[SENSOR_GRAVITY] == 1) {
                    firstEventTimes[SENSOR_GRAVITY] = event.timestamp * 1.0e-9;
                    sampleCounts[SENSOR_GRAVITY]++;
                }
                if (sampleCounts[SENSOR_GRAVITY] > 1) {
                    sampleCounts[SENSOR_GRAVITY]++;
                    onIMUDataNative(SENSOR_GRAVITY, gravityValues, firstWallTimes[SENSOR_GRAVITY] + eventSeconds - firstEventTimes[SENSOR_GRAVITY]);
                }
            }

        }
    };


}
