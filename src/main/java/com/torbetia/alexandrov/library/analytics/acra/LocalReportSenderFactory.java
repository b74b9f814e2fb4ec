/*
 * Lets ACRA's configuration create the sender that keeps crash reports in shared preferences. Each
 * create call returns a new LocalReportSender for the given context.
 */
package com.torbetia.alexandrov.library.analytics.acra;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class LocalReportSenderFactory implements ReportSenderFactory
{
	@Override
	public ReportSender create(Context context, ACRAConfiguration config)
	{
		return new LocalReportSender(context);
	}
}
