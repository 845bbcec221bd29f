/*
 * Streams accelerometer readings from Android's sensor service into the ad's web view, and scripts
 * start and stop it through the JavaScript bridge. start registers one inner listener at game
 * rate, and the started flag stops repeated start calls from registering it twice. stop
 * unregisters that listener. Each reading is negated on all three axes and sent to the page as a
 * script call.
 */
package com.braneria.sdk.core.jsinterface;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;

import com.braneria.sdk.core.AdWebView;

public class AccelerometerController {
    private AdWebView webViewDelegate;
    private AccelerometerListener accelerometerListener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean started;

    public AccelerometerController(Context context, AdWebView webViewDelegate) {
        this.webViewDelegate = webViewDelegate;
        accelerometerListener = new AccelerometerListener();
        started = false;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @JavascriptInterface
    public synchronized void start() {
        // Without a web view there is nowhere to send readings, so no listener is registered and
        // started stays false.
        if (webViewDelegate == null) {
            return;
        }
        if (!started) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            started = true;
        }
    }

    @JavascriptInterface
    public void stop() {
        if (sensorManager != null) {
            // Unregistering by listener alone detaches it from every sensor it was registered for,
            // so a later start can register it again.
            sensorManager.unregisterListener(accelerometerListener);
            started = false;
        }
    }

    private class AccelerometerListener implements SensorEventListener {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (webViewDelegate == null) {
                return;
            }
            // Each axis is negated, so a reading of (0.5, 9.8, 0.1) is sent as [-0.5, -9.8, -0.1].
            float x = -event.values[0];
            float y = -event.values[1];
            float z = -event.values[2];
            webViewDelegate.execJavascript("try {AccelerometerHandler.onSensorChanged(" + "[" + x + ", " + y + ", " + z
                    + "]);} catch(err) {Log.d('AccelerometerListener#onSensorChanged: ' + err);}");
        }
    }
}
