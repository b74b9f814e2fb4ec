package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List of bookmarks as BookmarkDbHelper reads them.
 */
public class BookmarkArray extends ArrayList<Bookmark>
	{
	public BookmarkArray()
		{
		super();
		}

	/**
	 * Copies the list only; the Bookmark objects are shared.
	 */
	public BookmarkArray(Collection<Bookmark> bookmarks)
		{
		super(bookmarks);
		}
	}
// end of BookmarkArray.java
