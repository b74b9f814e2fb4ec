/*
 * Saves each ACRA crash report as one string in the default shared preferences under
 * LastCrashActivity's key, replacing any earlier report, instead of sending it anywhere.
 */
package com.torbetia.alexandrov.library.analytics.acra;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.activities.LastCrashActivity;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class LocalReportSender implements ReportSender
{
	private FileWriter crashReport = null;

	private SharedPreferences preferences;

	/**
	 * Optional renames for report fields. remap falls back to the field's own name for any field
	 * without an entry.
	 */
	private final Map<ReportField,String> mMapping = new HashMap<>();

	public LocalReportSender(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void send(@NonNull Context context, @NonNull CrashReportData errorContent) throws ReportSenderException
	{
		Map<String, String> finalReport = remap(errorContent);

		StringBuilder dataReport = new StringBuilder();

		// Entries are joined with no separator, as in "[KEY]=value[KEY2]=value2", in HashMap
		// iteration order, which is unspecified.
		for (Map.Entry<String, String> crashData : finalReport.entrySet())
			dataReport.append("[" + crashData.getKey() + "]=" + crashData.getValue());

		//store the crash report in the default shared preferences
		preferences.edit().putString(LastCrashActivity.SETTINGS_NAME_LAST_CRASH, dataReport.toString()).commit();
	}

	private boolean isNull(String aString)
	{
		return aString == null || ACRAConstants.NULL_VALUE.equals(aString);
	}

	private Map<String, String> remap(Map<ReportField, String> report)
	{
		Map<String, String> finalReport = new HashMap<>(report.size());
		// Only ACRA's default report fields are copied, and a field missing from the report is
		// stored with a null value.
		for (ReportField key : ACRAConstants.DEFAULT_REPORT_FIELDS)
			if (mMapping == null || mMapping.get(key) == null)
				finalReport.put(key.toString(), report.get(key));
			else
				finalReport.put(mMapping.get(key), report.get(key));

		return finalReport;
	}
}
