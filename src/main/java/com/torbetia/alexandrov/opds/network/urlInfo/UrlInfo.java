package com.torbetia.alexandrov.opds.network.urlInfo;

import com.torbetia.alexandrov.opds.utils.MimeType;

/**
 * One typed link of a catalog or a book.
 */
public class UrlInfo
{
	public enum Type
	{
		/** An OPDS (Atom) feed. */
		Catalog,
		/** Free or open-access acquisition. */
		Book,
		/** Sample acquisition. */
		BookDemo,
		/** Lookup only: Book, or BookDemo when there is no full book. */
		BookFullOrDemo
	}

	public final Type InfoType;
	public final String Url;
	public final MimeType Mime;

	public UrlInfo(Type i_type, String i_url, MimeType i_mime)
	{
		InfoType = i_type;
		Url = i_url;
		// Mime is never null. A missing type becomes MimeType.NULL, so callers can use Name and
		// weakEquals without checking for null.
		Mime = i_mime != null ? i_mime : MimeType.NULL;
	}

	@Override
	public String toString()
	{
		return InfoType + " " + Url + " (" + Mime + ")";
	}
}
