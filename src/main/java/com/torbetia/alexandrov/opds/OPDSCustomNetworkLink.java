package com.torbetia.alexandrov.opds;

import com.torbetia.alexandrov.opds.network.context.NetworkContext;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfo;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfoCollection;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfoWithDate;
import com.torbetia.alexandrov.opds.utils.MimeType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A user-given OPDS catalog: its urls (at least a Catalog url) plus the title and summary that
 * reloadInfo reads from the catalog's root feed.
 */
public class OPDSCustomNetworkLink
{
	private final String m_siteName;
	private String m_title;
	private String m_summary;
	private final UrlInfoCollection<UrlInfoWithDate> m_infos;

	/** i_id, -1 for a link that is not stored, is not kept: no link is stored. */
	public OPDSCustomNetworkLink(int i_id, String i_siteName, String i_title, String i_summary,
								 UrlInfoCollection<UrlInfoWithDate> i_infos)
	{
		m_siteName = i_siteName;
		m_title = i_title;
		m_summary = i_summary;
		// Never null, so getUrlInfo works on every link.
		m_infos = i_infos != null ? i_infos : new UrlInfoCollection<UrlInfoWithDate>();
	}

	/** The feed's title; else the site name; else the catalog's host. */
	public String getTitle()
	{
		if (m_title != null && !m_title.isEmpty())
			return m_title;
		// Only a null site name falls through to the host; an empty one is returned as is.
		if (m_siteName != null)
			return m_siteName;
		try
		{
			// No Catalog url throws NullPointerException here and a bad one throws
			// MalformedURLException; either one gives "".
			return new URL(getUrlInfo(UrlInfo.Type.Catalog).Url).getHost();
		}
		catch (MalformedURLException | NullPointerException e)
		{
			return "";
		}
	}

	public String getSummary()
	{
		return m_summary;
	}

	public UrlInfoWithDate getUrlInfo(UrlInfo.Type i_type)
	{
		return m_infos.getInfo(i_type);
	}

	/**
	 * Fetches the root feed. The Catalog url keeps its Atom type only when the document is an Atom
	 * feed; otherwise it gets the served type. Unless i_urlsOnly, title and summary are taken from
	 * the feed. With i_quietly, failures leave the link as it was instead of throwing.
	 */
	public void reloadInfo(NetworkContext i_context, boolean i_urlsOnly, boolean i_quietly) throws IOException
	{
		final UrlInfoWithDate catalog = getUrlInfo(UrlInfo.Type.Catalog);
		try
		{
			if (catalog == null)
				throw new IOException("No catalog url");
			final OPDSFeedReader.Feed feed = OPDSFeedReader.load(i_context, catalog.Url);
			// A non-Atom document stores its served type and leaves title and summary unchanged.
			if (!feed.IsAtom)
			{
				m_infos.setInfo(new UrlInfoWithDate(UrlInfo.Type.Catalog, catalog.Url, feed.ServedType));
				return;
			}
			// The served type is kept only when it weakly equals Atom XML; otherwise the plain
			// Atom type is stored.
			final MimeType mime = MimeType.APP_ATOM_XML.weakEquals(feed.ServedType) ? feed.ServedType : MimeType.APP_ATOM_XML;
			m_infos.setInfo(new UrlInfoWithDate(UrlInfo.Type.Catalog, catalog.Url, mime));
			if (!i_urlsOnly)
			{
				m_title = feed.Title;
				m_summary = feed.Subtitle;
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Runtime exceptions are caught as well, so a quiet reload never throws; the rethrow
			// keeps the original exception.
			if (!i_quietly)
				throw e;
		}
	}
}
