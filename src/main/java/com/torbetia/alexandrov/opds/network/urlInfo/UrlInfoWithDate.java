package com.torbetia.alexandrov.opds.network.urlInfo;

import com.torbetia.alexandrov.opds.utils.MimeType;

/**
 * A link's own url, the type its url collection holds.
 */
public class UrlInfoWithDate extends UrlInfo
{
	/**
	 * Adds nothing to UrlInfo. Type, url and mime are set exactly as UrlInfo sets them.
	 */
	public UrlInfoWithDate(Type i_type, String i_url, MimeType i_mime)
	{
		super(i_type, i_url, i_mime);
	}
}
