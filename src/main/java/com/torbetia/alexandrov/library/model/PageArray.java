package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

/**
 * Page bounds of a laid-out book in text order. Stored serialized in the book table.
 */
public class PageArray extends ArrayList<Page>
	{
	/**
	 * Stored arrays are read back with this id; changing it makes them unreadable.
	 */
	private static final long serialVersionUID = 3340512847632165391L;

	public PageArray()
		{
		super();
		}

	// получить номер страницы, содержащей указанное смещение в тексте
	public int getPageNumber(int offset)
		{
		// Pages may be empty (begin not below end), and then begins are not strictly ascending,
		// so the pages are scanned in order. -1 when no page holds the offset.
		int count = size();
		for (int i = 0; i < count; ++i)
			{
			Page page = get(i);
			// Begin is inclusive and end exclusive: a page with b=0 and e=100 holds offsets 0 to
			// 99.
			if (page.b <= offset && offset < page.e)
				return i;
			}
		return -1;
		}
	}
// end of PageArray.java
