package com.torbetia.alexandrov.opds.network;

import android.util.Base64;

import com.torbetia.alexandrov.opds.network.context.NetworkContext;
import com.torbetia.alexandrov.opds.utils.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP access of the OPDS client (not library.manager.NetworkManager). A GET that is answered with
 * 401 and a Basic challenge asks the credentials creator for a user name and password and is sent
 * once more; accepted credentials are then sent up front to the same host.
 */
public class NetworkManager
{
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final Pattern REALM = Pattern.compile("realm\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private static NetworkManager ourInstance;

	/**
	 * Volatile because it is set and read from different threads without the lock.
	 */
	private volatile CredentialsCreator m_credentialsCreator;
	/** host:port -> Authorization header value that the host accepted. */
	private final HashMap<String, String> m_authorizations = new HashMap<>();
	/** host:port -> user name last used there, offered as the default user name. */
	private final HashMap<String, String> m_usernames = new HashMap<>();

	public static synchronized NetworkManager getInstance()
	{
		if (ourInstance == null)
			ourInstance = new NetworkManager();
		return ourInstance;
	}

	private NetworkManager()
	{
	}

	public CredentialsCreator getCredentialsCreator()
	{
		return m_credentialsCreator;
	}

	public void setCredentialsCreator(CredentialsCreator i_creator)
	{
		m_credentialsCreator = i_creator;
	}

	/**
	 * GETs i_url and hands the body to i_handler; HTTP errors (4xx, 5xx, a refused 401) throw.
	 */
	public void perform(NetworkContext i_context, String i_url, IResponseHandler i_handler) throws IOException
	{
		final URL url = new URL(i_url);
		// The cache key is host and port. getPort is -1 when the URL names no port, so "host:-1"
		// and "host:443" are separate keys.
		final String hostKey = url.getHost().toLowerCase(Locale.US) + ":" + url.getPort();
		String authorization;
		// The maps are accessed only under this lock, which is never held during a request.
		synchronized (this)
		{
			authorization = m_authorizations.get(hostKey);
		}
		// At most two requests: attempt 0, then one retry with new credentials.
		for (int attempt = 0; ; attempt++)
		{
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try
			{
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setRequestProperty("User-Agent", i_context.getUserAgent());
				connection.setRequestProperty("Accept", "application/atom+xml, application/xml;q=0.9, */*;q=0.5");
				if (authorization != null)
					connection.setRequestProperty("Authorization", authorization);
				final int code = connection.getResponseCode();
				// Only the first 401 asks for credentials. A 401 on the retry, or when no
				// credentials are given, falls through to the error below.
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED && attempt == 0)
				{
					authorization = createAuthorization(url, hostKey, connection.getHeaderField("WWW-Authenticate"));
					if (authorization != null)
						continue;
				}
				if (code >= 400)
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + i_url);
				// Stored only after a non-error response, so rejected credentials are not sent up
				// front later.
				if (authorization != null)
					synchronized (this)
					{
						m_authorizations.put(hostKey, authorization);
					}
				final InputStream stream = connection.getInputStream();
				try
				{
					// getURL read after the response is the URL after redirects.
					i_handler.onResponse(stream, MimeType.get(connection.getContentType()), connection.getURL().toString());
				}
				finally
				{
					stream.close();
				}
				return;
			}
			finally
			{
				// Every attempt is disconnected, including a 401 that is retried.
				connection.disconnect();
			}
		}
	}

	/** A Basic Authorization value from the credentials creator, or null. */
	private String createAuthorization(URL i_url, String i_hostKey, String i_challenge)
	{
		final CredentialsCreator creator = m_credentialsCreator;
		if (creator == null || i_challenge == null)
			return null;
		// The scheme is the first word of the challenge; only Basic is answered.
		final String scheme = i_challenge.trim().split("\\s+", 2)[0];
		if (!"basic".equalsIgnoreCase(scheme))
			return null;
		final Matcher matcher = REALM.matcher(i_challenge);
		// realm is null when the challenge names none.
		final String realm = matcher.find() ? matcher.group(1) : null;

		// The URL's user part, else the user name that last worked on this host.
		String defaultUsername = null;
		if (i_url.getUserInfo() != null)
			defaultUsername = decode(i_url.getUserInfo().split(":", 2)[0]);
		else
			synchronized (this)
			{
				defaultUsername = m_usernames.get(i_hostKey);
			}

		final String username;
		final String password;
		// Locking the creator keeps concurrent requests from mixing their myUsername and
		// myPassword. Clearing both first keeps values from an earlier call from being reused.
		synchronized (creator)
		{
			creator.myUsername = null;
			creator.myPassword = null;
			creator.fillUsernamePassword(i_url.getHost(), realm, scheme, defaultUsername);
			username = creator.myUsername != null ? creator.myUsername : "";
			password = creator.myPassword;
		}
		// A null password means no credentials, so no retry follows.
		if (password == null)
			return null;
		synchronized (this)
		{
			// The name is remembered before the server accepts it, so even a rejected one is
			// offered next time.
			m_usernames.put(i_hostKey, username);
		}
		try
		{
			final byte[] pair = (username + ":" + password).getBytes("UTF-8");
			// NO_WRAP keeps the header value on one line; "u:p" gives "Basic dTpw".
			return "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP);
		}
		catch (UnsupportedEncodingException e)
		{
			// Not reached in practice, since every Java platform supports UTF-8.
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String i_value)
	{
		try
		{
			// The URL's user part is percent-encoded; URLDecoder also turns "+" into a space. A
			// bad escape keeps the value as is.
			return URLDecoder.decode(i_value, "UTF-8");
		}
		catch (Exception e)
		{
			return i_value;
		}
	}

	public interface IResponseHandler
	{
		/** i_type is the served Content-Type, i_url the URL after redirects. */
		void onResponse(InputStream i_stream, MimeType i_type, String i_url) throws IOException;
	}

	/**
	 * Supplies user name and password for a Basic challenge: fillUsernamePassword sets myUsername
	 * and myPassword; a null password means no credentials.
	 */
	public static abstract class CredentialsCreator
	{
		protected String myUsername;
		protected String myPassword;

		protected abstract void fillUsernamePassword(String i_host, String i_realm, String i_scheme, String i_defaultUsername);
	}
}
