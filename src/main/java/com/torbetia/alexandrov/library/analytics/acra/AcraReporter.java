/*
 * Records diagnostic key/value pairs into ACRA's custom crash-report data, with each key prefixed
 * by the time of day so a crash report shows when each step happened. The public constants are the
 * keys callers pass in. logSystemParams gathers screen, status bar and navigation bar measurements
 * from DeviceUtils in one call.
 */
package com.torbetia.alexandrov.library.analytics.acra;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ACRA;

public class AcraReporter
{
	public static final String ACRA_LOG_DATA_KEY_REAL_SCREEN_SIZE = "RealScreenSize";
	public static final String ACRA_LOG_DATA_KEY_APP_USABLE_SCREEN_SIZE = "AppUsableScreenSize";
	public static final String ACRA_LOG_DATA_KEY_STATUS_BAR_HEIGHT = "StatusBarHeight";
	public static final String ACRA_LOG_DATA_KEY_SOFT_NAV_BAR_SIZE = "SoftNavbarSize";
	public static final String ACRA_LOG_DATA_KEY_BOOK_TITLE = "BookTitle";
	public static final String ACRA_LOG_DATA_KEY_BOOK_WRAPPER_SIZE = "BookWrapperSize";
	public static final String ACRA_LOG_DATA_KEY_BOOK_LOAD_BEGIN = "BookLoadBegin";
	public static final String ACRA_LOG_DATA_KEY_BOOK_LOAD_END = "BookLoadEnd";
	public static final String ACRA_LOG_DATA_KEY_BOOK_FORMAT_ERROR = "BookFormatError";
	public static final String ACRA_LOG_DATA_KEY_BOOK_FORMAT_END = "BookFormatEnd";
	public static final String ACRA_LOG_DATA_KEY_BOOK_READ_CREATE = "BookReadCreate";
	public static final String ACRA_LOG_DATA_KEY_BOOK_LAYOUT_PROGRESS = "BookLayoutProgress";
	public static final String ACRA_LOG_DATA_KEY_GET_PAGE_TEXT = "GetPageText";

	public static final String ACRA_LOG_DATA_KEY_GET_ALL_BOOKS = "GetAllBooks";
	public static final String ACRA_LOG_DATA_KEY_AD_CONTEXT = "AdContext";
	public static final String ACRA_LOG_DATA_KEY_AD_GROUP_POP_ORDER = "AdGroupPopOutOfOrder";
	public static final String ACRA_LOG_DATA_KEY_AD_GROUP_PUSH_REPEAT = "AdGroupPushRepeat";

	public static void logData(@NonNull String key, String value)
	{
		logDataTimestamp(key, value);
	}

	/**
	 * Logs only whether the object is present, as the literal value "null" or "not null".
	 */
	public static void logIsNull(@NonNull String key, Object object)
	{
		logDataTimestamp(key, object == null ? "null" : "not null");
	}

	public static void logSystemParams(Context context)
	{
		Point realScreenSize = DeviceUtils.getRealScreenSize(context);
		// Sizes are written as width x height, so a 1080 by 1920 screen becomes "1080x1920".
		logData(ACRA_LOG_DATA_KEY_REAL_SCREEN_SIZE, String.format("%dx%d", realScreenSize.x, realScreenSize.y));

		Point appUsableScreenSize = DeviceUtils.getAppUsableScreenSize(context);
		logData(ACRA_LOG_DATA_KEY_APP_USABLE_SCREEN_SIZE, String.format("%dx%d", appUsableScreenSize.x, appUsableScreenSize.y));

		logData(ACRA_LOG_DATA_KEY_STATUS_BAR_HEIGHT, String.format("%d", DeviceUtils.getStatusBarHeight(context)));

		Point softNavigationBarSize = DeviceUtils.getSoftNavigationBarSize(context);
		logData(ACRA_LOG_DATA_KEY_SOFT_NAV_BAR_SIZE, String.format("%dx%d", softNavigationBarSize.x, softNavigationBarSize.y));
	}

	/**
	 * The stored key becomes, for example, "[14:03:07.125] BookTitle". Logging the same key twice
	 * at different milliseconds therefore keeps both entries rather than replacing the earlier
	 * one.
	 */
	private static void logDataTimestamp(String key, String value)
	{
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
		// between callers.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
		String currentDateTimeString = formatter.format(new Date());

		ACRA.getErrorReporter().putCustomData("[" + currentDateTimeString + "] " + key, value);
	}
}
