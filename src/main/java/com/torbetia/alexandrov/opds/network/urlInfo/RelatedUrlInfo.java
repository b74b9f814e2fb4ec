package com.torbetia.alexandrov.opds.network.urlInfo;

import com.torbetia.alexandrov.opds.utils.MimeType;

/**
 * A url info with the title shown for it (a catalog entry's or a related link's title).
 */
public class RelatedUrlInfo extends UrlInfo
{
	public final String Title;

	public RelatedUrlInfo(Type i_type, String i_title, String i_url, MimeType i_mime)
	{
		super(i_type, i_url, i_mime);
		Title = i_title;
	}

	/**
	 * Gives an existing info a title. Type, url and mime are copied from i_info, whose mime is
	 * already never null.
	 */
	public RelatedUrlInfo(UrlInfo i_info, String i_title)
	{
		this(i_info.InfoType, i_title, i_info.Url, i_info.Mime);
	}
}
