package com.torbetia.alexandrov.opds.item;

import com.torbetia.alexandrov.opds.OPDSCustomNetworkLink;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfo;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfoCollection;

/**
 * A catalog or book entry of an OPDS link.
 */
public abstract class NetworkItem
{
	public final OPDSCustomNetworkLink Link;
	public final CharSequence Title;
	private final CharSequence m_summary;
	protected final UrlInfoCollection<UrlInfo> m_infos;

	protected NetworkItem(OPDSCustomNetworkLink i_link, CharSequence i_title, CharSequence i_summary,
						  UrlInfoCollection<UrlInfo> i_infos)
	{
		Link = i_link;
		// Title and summary are never null; a missing one is empty.
		Title = i_title != null ? i_title : "";
		m_summary = i_summary != null ? i_summary : "";
		m_infos = i_infos;
	}

	/** The first url of that type; BookFullOrDemo gives the full book, else the demo. */
	public String getUrl(UrlInfo.Type i_type)
	{
		// Book is tried first, then BookDemo.
		if (i_type == UrlInfo.Type.BookFullOrDemo)
		{
			final String url = m_infos.getUrl(UrlInfo.Type.Book);
			return url != null ? url : m_infos.getUrl(UrlInfo.Type.BookDemo);
		}
		return m_infos.getUrl(i_type);
	}

	/** Plain text; never null. */
	public CharSequence getSummary()
	{
		return m_summary;
	}
}
