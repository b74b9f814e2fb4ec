package com.torbetia.alexandrov.opds.utils;

import java.util.Locale;

/**
 * A MIME type as found in a link's type attribute or a Content-Type header: the lower-cased
 * "type/subtype" name plus the parameters as written.
 */
public final class MimeType
{
	/**
	 * Built through get before NULL is assigned. This works only because a non-blank string never
	 * reaches NULL.
	 */
	public static final MimeType APP_ATOM_XML = get("application/atom+xml");
	/** Unknown or missing type. */
	public static final MimeType NULL = new MimeType("", "");

	public final String Name;
	private final String m_full;

	private MimeType(String i_name, String i_full)
	{
		Name = i_name;
		m_full = i_full;
	}

	/** Parses a type string; null or blank gives NULL. */
	public static MimeType get(String i_type)
	{
		if (i_type == null || i_type.trim().isEmpty())
			return NULL;
		final String full = i_type.trim();
		final int semicolon = full.indexOf(';');
		// For example, " Application/Atom+XML; profile=opds-catalog" gives Name
		// "application/atom+xml", while toString keeps the parameters as written.
		final String name = (semicolon < 0 ? full : full.substring(0, semicolon)).trim().toLowerCase(Locale.US);
		return new MimeType(name, full);
	}

	/** Same type and subtype; parameters (profile, kind, charset) are not compared. */
	public boolean weakEquals(MimeType i_other)
	{
		return i_other != null && Name.equals(i_other.Name);
	}

	@Override
	public boolean equals(Object i_other)
	{
		// Compares the whole text ignoring case, so the same parameters in another order or with
		// other spacing are unequal.
		return i_other instanceof MimeType && m_full.equalsIgnoreCase(((MimeType) i_other).m_full);
	}

	@Override
	public int hashCode()
	{
		// Hashes the lower-cased text so that types equal under equalsIgnoreCase hash alike.
		return m_full.toLowerCase(Locale.US).hashCode();
	}

	@Override
	public String toString()
	{
		return m_full;
	}
}
