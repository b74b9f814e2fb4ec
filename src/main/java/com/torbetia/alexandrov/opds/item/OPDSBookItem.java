package com.torbetia.alexandrov.opds.item;

import com.torbetia.alexandrov.opds.OPDSCustomNetworkLink;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfo;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfoCollection;

/**
 * A book entry: an entry with a free or sample acquisition link.
 */
public class OPDSBookItem extends NetworkItem
{
	/** The entry's atom:id, "" when missing. */
	public final String Id;
	/** Null when the entry names no series. */
	public final String SeriesTitle;
	/**
	 * 0 when the entry gives no series position or one that is not a number.
	 */
	public final double IndexInSeries;

	OPDSBookItem(OPDSCustomNetworkLink i_link, String i_id, CharSequence i_title, CharSequence i_summary,
				 String i_seriesTitle, double i_indexInSeries, UrlInfoCollection<UrlInfo> i_infos)
	{
		super(i_link, i_title, i_summary, i_infos);
		Id = i_id != null ? i_id : "";
		SeriesTitle = i_seriesTitle;
		IndexInSeries = i_indexInSeries;
	}
}
