package com.torbetia.alexandrov.opds.network.urlInfo;

import com.torbetia.alexandrov.opds.utils.MimeType;

import java.util.Date;

/**
 * A url info that remembers when it was last set, as a link's own urls are.
 */
public class UrlInfoWithDate extends UrlInfo
{
	public final Date Updated;

	public UrlInfoWithDate(Type i_type, String i_url, MimeType i_mime)
	{
		this(i_type, i_url, i_mime, new Date());
	}

	public UrlInfoWithDate(Type i_type, String i_url, MimeType i_mime, Date i_updated)
	{
		super(i_type, i_url, i_mime);
		Updated = i_updated;
	}
}
