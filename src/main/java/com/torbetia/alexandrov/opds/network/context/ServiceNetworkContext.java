package com.torbetia.alexandrov.opds.network.context;

import android.app.Service;
import android.os.Build;

/**
 * Requests made from a background service; the User-Agent names the service's package.
 */
public class ServiceNetworkContext extends NetworkContext
{
	private final String m_userAgent;

	public ServiceNetworkContext(Service i_service)
	{
		// Built once per service. For example, package "a.b" on Android 13 gives "a.b (Android
		// 13)".
		m_userAgent = i_service.getPackageName() + " (Android " + Build.VERSION.RELEASE + ")";
	}

	@Override
	public String getUserAgent()
	{
		return m_userAgent;
	}
}
