package com.torbetia.alexandrov.library.analytics.firebase;

import android.content.Context;
import android.os.Bundle;

import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's analytics events through Firebase Analytics.
 */
public class FirebaseEventSender
{
	private static final String EVENT_BOOK_OPEN = "book_open";
	private static final String EVENT_AD_OPEN = "ad_open";

	private static final String PARAM_AD_TOKEN = "ad_token";
	private static final String PARAM_AD_PLACE = "ad_place";

	// Firebase drops parameter values longer than this.
	private static final int MAX_PARAM_VALUE_LENGTH = 100;

	private final FirebaseAnalytics m_analytics;

	public FirebaseEventSender(Context context)
	{
		// Falls back to the given context when it has no application context.
		m_analytics = FirebaseAnalytics.getInstance(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/**
	 * A book opened for reading.
	 */
	public void sendEventBookOpen(BookInfo book)
	{
		Bundle params = new Bundle();
		// book must not be null; only its id and title are sent, each through limit.
		params.putString(FirebaseAnalytics.Param.ITEM_ID, limit(book.getId()));
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, limit(book.title));
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "book");
		m_analytics.logEvent(EVENT_BOOK_OPEN, params);
	}

	/**
	 * An ad shown; token names the ad channel, place the screen it was shown on.
	 */
	public void sendEventAd(String token, String place)
	{
		Bundle params = new Bundle();
		params.putString(PARAM_AD_TOKEN, limit(token));
		params.putString(PARAM_AD_PLACE, limit(place));
		m_analytics.logEvent(EVENT_AD_OPEN, params);
	}

	/**
	 * Null becomes an empty string so every parameter is always present. A 130-character title is
	 * sent as its first 100 characters.
	 */
	private static String limit(String value)
	{
		if (value == null)
			return "";
		return value.length() > MAX_PARAM_VALUE_LENGTH ? value.substring(0, MAX_PARAM_VALUE_LENGTH) : value;
	}
}
