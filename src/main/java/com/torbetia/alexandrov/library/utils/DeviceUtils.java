package com.torbetia.alexandrov.library.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    private static final String PREFERENCES_NAME = "device";
    private static final String PREFERENCE_DEVICE_ID = "device_id";

    /**
     * The device's ANDROID_ID. Where the system gives none, a random id made once and kept in the
     * app's private preferences (apart from the settings, so a settings restore does not copy it).
     */
    public static synchronized String getDeviceId(Context context) {
        // ANDROID_ID can be null or empty on some devices and emulators, hence the fallback. The
        // method is synchronized so that two first calls cannot store two different ids.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        id = preferences.getString(PREFERENCE_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            // 32 hex characters: a random UUID without its dashes.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background but updates the in-memory preferences at once, so the
            // next call in this process already reads the id.
            preferences.edit().putString(PREFERENCE_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Total RAM, e.g. "2048 MB".
     */
    public static String getDeviceMemorySize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is in bytes, shown here as whole megabytes rounded down: 2147483648 bytes gives
        // "2048 MB". Locale.US keeps the digits ASCII in any user locale.
        return String.format(Locale.US, "%d MB", memoryInfo.totalMem / (1024 * 1024));
    }

    /**
     * Size of the whole display, system bars included.
     */
    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * Size of the display area apps can use, without the navigation bar.
     */
    public static Point getAppUsableScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    public static int getStatusBarHeight(Context context) {
        // A system resource looked up by name; 0 when this system has none.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Size of the on-screen navigation bar: on the right (landscape) or at the bottom; 0x0 when
     * there is none.
     */
    public static Point getSoftNavigationBarSize(Context context) {
        Point usable = getAppUsableScreenSize(context);
        Point real = getRealScreenSize(context);

        // Width is checked first: a usable 1794x1080 within a real 1920x1080 gives a 126x1080 bar
        // on the right. Otherwise a height difference means a bottom bar: usable 1080x1794 within
        // 1080x1920 gives 1080x126.
        if (usable.x < real.x) {
            return new Point(real.x - usable.x, usable.y);
        }
        if (usable.y < real.y) {
            return new Point(usable.x, real.y - usable.y);
        }
        return new Point();
    }

    private static Display getDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }
}
