package com.torbetia.alexandrov.opds.network.urlInfo;

import java.util.ArrayList;

/**
 * Url infos in the order they were added; lookups by type give the first one of that type.
 */
public class UrlInfoCollection<T extends UrlInfo>
{
	private final ArrayList<T> m_infos = new ArrayList<>();

	public void addInfo(T i_info)
	{
		// Infos without a url are dropped, so getUrl returns either null or a non-empty url.
		if (i_info != null && i_info.Url != null && !i_info.Url.isEmpty())
			m_infos.add(i_info);
	}

	/** Replaces every info of the same type with i_info. */
	public void setInfo(T i_info)
	{
		// Old infos are removed first. If i_info has no url, the type ends up with no info at all.
		removeAllInfos(i_info.InfoType);
		addInfo(i_info);
	}

	public void removeAllInfos(UrlInfo.Type i_type)
	{
		// The loop runs backwards so that removing an index does not shift entries not yet
		// checked.
		for (int i = m_infos.size() - 1; i >= 0; i--)
			if (m_infos.get(i).InfoType == i_type)
				m_infos.remove(i);
	}

	public T getInfo(UrlInfo.Type i_type)
	{
		for (T info : m_infos)
			if (info.InfoType == i_type)
				return info;
		return null;
	}

	public String getUrl(UrlInfo.Type i_type)
	{
		final T info = getInfo(i_type);
		return info != null ? info.Url : null;
	}

}
