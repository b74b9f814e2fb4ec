/*
 * loadChildren follows a catalog's Catalog url and its chain of "next" links through
 * OPDSFeedReader and turns each entry into a child with createItem. Child catalogs get the entry's
 * own urls through the private constructor, so the same class loads them later. The public
 * constructor makes a link's root from one related url and the link's summary.
 */
package com.torbetia.alexandrov.opds.item;

import com.torbetia.alexandrov.opds.OPDSCustomNetworkLink;
import com.torbetia.alexandrov.opds.OPDSFeedReader;
import com.torbetia.alexandrov.opds.network.context.NetworkContext;
import com.torbetia.alexandrov.opds.network.urlInfo.RelatedUrlInfo;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfo;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfoCollection;
import com.torbetia.alexandrov.opds.utils.MimeType;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A navigation entry (or a link's root): an Atom feed whose entries are catalogs and books.
 */
public class OPDSCatalogItem extends NetworkItem
{
	private static final String ACQUISITION = "http://opds-spec.org/acquisition";
	/**
	 * Caps the pages fetched per loadChildren call, so an endless chain of next links stops after
	 * 100 feeds.
	 */
	private static final int MAX_PAGES = 100;

	public OPDSCatalogItem(OPDSCustomNetworkLink i_link, RelatedUrlInfo i_info)
	{
		super(i_link, i_info.Title, i_link.getSummary(), new UrlInfoCollection<UrlInfo>());
		m_infos.addInfo(i_info);
	}

	private OPDSCatalogItem(OPDSCustomNetworkLink i_link, CharSequence i_title, CharSequence i_summary,
							UrlInfoCollection<UrlInfo> i_infos)
	{
		super(i_link, i_title, i_summary, i_infos);
	}

	/**
	 * Reads the catalog feed and its "next" pages into o_children: book entries as OPDSBookItem,
	 * navigation entries as OPDSCatalogItem. Items read before a failure stay in o_children.
	 */
	public void loadChildren(NetworkContext i_context, List<NetworkItem> o_children) throws IOException
	{
		final Set<String> pages = new HashSet<>();
		String url = getUrl(UrlInfo.Type.Catalog);
		// pages.add fails for a url already fetched, so a next link back to an earlier page ends
		// the loop: page1 to page2 to page1 fetches two pages.
		while (url != null && pages.size() < MAX_PAGES && pages.add(url))
		{
			final OPDSFeedReader.Feed feed = OPDSFeedReader.load(i_context, url);
			// Children from earlier pages are already in o_children when this throws.
			if (!feed.IsAtom)
				throw new IOException("Not an Atom feed: " + url);
			for (OPDSFeedReader.Entry entry : feed.Entries)
			{
				final NetworkItem item = createItem(entry);
				if (item != null)
					o_children.add(item);
			}
			final OPDSFeedReader.Link next = feed.getLink("next");
			// The href is already absolute, since the reader resolves it; a page without a next
			// link ends the loop.
			url = next != null ? next.Href : null;
		}
	}

	/** A book when the entry has a free or sample acquisition, else a catalog when it links a feed. */
	private NetworkItem createItem(OPDSFeedReader.Entry i_entry)
	{
		final UrlInfoCollection<UrlInfo> infos = new UrlInfoCollection<>();
		for (OPDSFeedReader.Link link : i_entry.Links)
		{
			// Lower-casing lets rels differing only in case match.
			final String rel = link.Rel.toLowerCase(Locale.US);
			// Plain and open-access acquisitions both count as the full book. Other acquisition
			// rels fall through to the Atom check, where any Atom link that is not "related" and
			// whose type lacks "type=entry" becomes a catalog url.
			if (rel.equals(ACQUISITION) || rel.equals(ACQUISITION + "/open-access"))
				infos.addInfo(new UrlInfo(UrlInfo.Type.Book, link.Href, link.Type));
			else if (rel.equals(ACQUISITION + "/sample"))
				infos.addInfo(new UrlInfo(UrlInfo.Type.BookDemo, link.Href, link.Type));
			else if (MimeType.APP_ATOM_XML.weakEquals(link.Type) && !rel.equals("related")
					&& !link.Type.toString().toLowerCase(Locale.US).contains("type=entry"))
				infos.addInfo(new RelatedUrlInfo(UrlInfo.Type.Catalog, link.Title, link.Href, link.Type));
		}
		// Non-empty content wins over the summary.
		final String summary = i_entry.Content != null && !i_entry.Content.isEmpty() ? i_entry.Content : i_entry.Summary;
		// An entry with both an acquisition and a feed link becomes a book.
		if (infos.getInfo(UrlInfo.Type.Book) != null || infos.getInfo(UrlInfo.Type.BookDemo) != null)
			return new OPDSBookItem(Link, i_entry.Id, i_entry.Title, summary,
					i_entry.SeriesTitle, i_entry.IndexInSeries, infos);
		if (infos.getInfo(UrlInfo.Type.Catalog) != null)
			return new OPDSCatalogItem(Link, i_entry.Title, summary, infos);
		// Entries with neither are dropped, since loadChildren skips null.
		return null;
	}
}
