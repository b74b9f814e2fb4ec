/*
 * Overrides the activity window's brightness with a level from 1 to 255, and hands brightness back
 * to the system when control is turned off, when restoreBrightness is called, or when the system
 * brightness or brightness mode setting changes while control is on. A stored level of
 * BRIGHTNESS_SYSTEM means no override, so the window follows the system setting. The settings
 * observer is registered only between setControl(true) and setControl(false). Light sensor
 * readings reapply the stored level when control is on and the system mode was automatic when a
 * level was last set after a reset.
 */
package com.torbetia.alexandrov.library.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

public class BrightnessManager implements SensorEventListener
{
    private static final String TAG = "BrightnessMgr";
    /**
     * Sentinel stored in m_brightness meaning the window carries no override and follows the
     * system setting.
     */
    private static final int BRIGHTNESS_SYSTEM = -1;

    private boolean m_control = false;
    private Activity m_activity;
    private ContentObserver m_contentObserver = null;
    /**
     * m_auto is -1 until read, then 1 if the system mode was automatic and 0 otherwise;
     * m_brightness holds 1..255 or BRIGHTNESS_SYSTEM.
     */
    private int m_auto, m_brightness;
    /**
     * Last seen system values, compared on each settings notification so that unrelated settings
     * changes are ignored.
     */
    private int m_systemMode, m_systemBrightness;
    /**
     * Latest light reading and the sensor's maximum range; here they feed only the logged
     * percentage.
     */
    private float m_lightingValue, m_lightingValueMax;

    public BrightnessManager(@NonNull Activity activity) {
        m_activity = activity;

        // Both m_auto and m_brightness start at -1, so nothing is overridden until a level is set.
        initSystemBrightness();
    }

    // region SensorEventListener

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            m_lightingValue = event.values[0];

            Log.d(TAG, "ALS: " + String.valueOf(m_lightingValue / m_lightingValueMax * 100) + "%");

            // Requires m_auto to be exactly 1; both -1 (unread) and 0 (manual mode) skip the
            // reapply.
            if (m_control && m_auto > 0) {
                setBrightness();
            }
        }
    }

    // endregion

    // region Property

    public int getBrightness() {
        // When following the system, the current Settings value is read each time, 0 if the
        // setting is missing.
        return (m_brightness == BRIGHTNESS_SYSTEM) ? readSystemBrightness(m_activity.getApplicationContext()) : m_brightness;
    }

    public void setBrightness(int brightness) {
        // Clamps into 1..255, e.g. 0 becomes 1 and 300 becomes 255, so the BRIGHTNESS_SYSTEM
        // sentinel can never be set through here.
        if (brightness < 1) {
            brightness = 1;
        } else if (brightness > 255) {
            brightness = 255;
        }

        // Setting the same level again is a no-op, so the window attributes are not rewritten.
        if (m_brightness != brightness) {
            // store brightness
            m_brightness = brightness;
            // The system mode is read only once after each reset, since restoreBrightness and
            // system changes put m_auto back to -1.
            if (m_auto < 0) {
                m_auto = (readSystemMode(m_activity.getApplicationContext()) == SCREEN_BRIGHTNESS_MODE_AUTOMATIC) ? 1 : 0;
            }

            // The level is applied to the window whether or not control is on.
            setBrightness();
        }
    }

    public void restoreBrightness() {
        // Only acts when an override is stored; it clears both fields to -1 so the next
        // setBrightness rereads the mode.
        if (m_brightness != BRIGHTNESS_SYSTEM) {
            initSystemBrightness();

            setSystemBrightness();
        }
    }

    public boolean isControl() {
        return m_control;
    }

    public void setControl(boolean control) {
        if (m_control != control) {
            m_control = control;

            // Turning on starts watching first and then applies the stored level; turning off
            // removes the override before the observer is dropped.
            if (m_control) {
                startObserveSystemBrightness();
                setBrightness();
            } else {
                setSystemBrightness();
                stopObserveSystemBrightness();
            }
        }
    }

    // endregion

    // region Control

    private void startObserveSystemBrightness() {
        // Snapshots the current values so the first notification compares against the state at
        // registration.
        m_systemBrightness = readSystemBrightness(m_activity.getApplicationContext());
        m_systemMode = readSystemMode(m_activity.getApplicationContext());
        // new Handler() binds to the calling thread's Looper, so setControl(true) must run on a
        // thread that has one, such as the main thread.
        m_contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                // check brightness
                boolean changed = false;
                int brightness = readSystemBrightness(m_activity.getApplicationContext());
                // Registration covers all of Settings.System and its descendants, so this
                // comparison filters out changes to other settings.
                if (m_systemBrightness != brightness) {
                    m_systemBrightness = brightness;

                    changed = true;
                }

                // check mode
                int mode = readSystemMode(m_activity.getApplicationContext());
                if (m_systemMode != mode) {
                    m_systemMode = mode;

                    changed = true;
                }

                if (changed)
                {
                    Log.d(TAG, "change: " + String.valueOf(mode) + "  " + String.valueOf(brightness));

                    // A user change to the system brightness or mode discards the app's level:
                    // both fields reset to -1 and the window returns to the system setting.
                    initSystemBrightness();
                    setSystemBrightness();
                }
            }

            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }
        };

        ContentResolver contentResolver = m_activity.getApplicationContext().getContentResolver();
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, m_contentObserver);
    }

    private void stopObserveSystemBrightness() {
        // The null check and reset make a second stop call do nothing.
        if (m_contentObserver != null) {
            ContentResolver contentResolver = m_activity.getApplicationContext().getContentResolver();
            contentResolver.unregisterContentObserver(m_contentObserver);
            m_contentObserver = null;
        }
    }

    private void startListenLightingSensor() {
        SensorManager sensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        m_lightingValueMax = light.getMaximumRange();
        // Starting at half the range makes the log read 50% until the first real event arrives.
        m_lightingValue = m_lightingValueMax / 2.0f;

        sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void stopListenLightingSensor() {
        SensorManager sensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }

    private void initSystemBrightness() {
        m_auto = m_brightness = -1;
    }

    private void setBrightness() {
        int brightness = m_brightness;

        if (brightness == BRIGHTNESS_SYSTEM) {
            setSystemBrightness();
        } else {
            // Maps 1..255 onto the window's 0..1 scale, e.g. 128 becomes 128/255 ≈ 0.502.
            setWindowBrightness(m_activity.getWindow(), (float) brightness / 255);
        }
    }

    private void setSystemBrightness() {
        // BRIGHTNESS_OVERRIDE_NONE removes the window override so the system brightness applies.
        setWindowBrightness(m_activity.getWindow(), WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    // endregion

    // region Static

    public static int getSystemBrightness(Context context) {
        return readSystemBrightness(context.getApplicationContext());
    }

    private static int readSystemBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    private static int readSystemMode(Context context) {
        // Missing setting reads as 0, which is the manual mode value, so m_auto becomes 0.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    private static void setWindowBrightness(Window window, float brightness) {
        // With no window attached nothing is changed.
        if (window != null) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.screenBrightness = brightness;

            // Editing attrs alone has no effect; setAttributes is needed for the window to apply
            // it.
            window.setAttributes(attrs);
        }
    }

    // endregion
}
