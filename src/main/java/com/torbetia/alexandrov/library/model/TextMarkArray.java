package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

/**
 * Text marks of a book (contents and page marks) in offset order. Stored serialized in the
 * book_info table.
 */
public class TextMarkArray extends ArrayList<TextMark>
	{
	/**
	 * Stored arrays are read back with this id; changing it makes them unreadable.
	 */
	private static final long serialVersionUID = -2150884417346069023L;

	public TextMarkArray()
		{
		super();
		}

	/**
	 * Deep copy: each mark is copied, so the two arrays share no marks.
	 */
	public TextMarkArray(TextMarkArray other)
		{
		super(other.size());
		// Null entries stay null in the copy.
		for (TextMark mark : other)
			add(mark != null ? mark.getCopy() : null);
		}
	}
// end of TextMarkArray.java
