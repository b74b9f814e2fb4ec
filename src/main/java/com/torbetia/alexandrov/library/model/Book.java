package com.torbetia.alexandrov.library.model;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;

/**
 * Persisted book row: info and view params are stored as foreign keys, page bounds as one
 * serialized blob. The text itself has no column and must be set again after loading.
 */
@DatabaseTable(tableName = "book")
public class Book
	{
	// имена колонок в DB
	public final static String COLUMN_NAME_BOOK_INFO		= "book_info";
	public final static String COLUMN_NAME_BOOK_VIEW_PARAMS	= "book_view_params";
	public final static String COLUMN_NAME_PAGES			= "pages";

	// идентификатор записи (заполняется автматически после сохранения)
	@DatabaseField(columnName = "_id", generatedId = true)
	public int		m_id			= 0;
		
	// ссылка на информацию о книге
	@DatabaseField(columnName = COLUMN_NAME_BOOK_INFO, foreign = true, canBeNull = false)
	public BookInfo m_bookInfo;
	
	// ссылка на параметры отображения книги
	@DatabaseField(columnName = COLUMN_NAME_BOOK_VIEW_PARAMS, foreign = true, canBeNull = false)
	public BookViewParams	m_bookViewParams;
	
	// массив границ страниц в тексте
	@DatabaseField(columnName = COLUMN_NAME_PAGES, dataType = DataType.SERIALIZABLE, canBeNull = false)
	public PageArray m_pages;
	
	// текст книги
	private String m_text = "";

	// конструкторы
	public Book()
		{
		// The default constructor fills every non-null column, so even an empty Book can be saved.
		m_bookInfo = new BookInfo();
		m_bookViewParams = new BookViewParams();
		m_pages = new PageArray();
		}
	
	/**
	 * Leaves view params null. The column is non-null, so they must be set before this book is
	 * saved.
	 */
	public Book(@NonNull BookInfo bookInfo)
		{
		m_bookInfo = bookInfo;
		m_bookViewParams = null;
		m_pages = new PageArray();
		}

	public Book(@NonNull BookInfo bookInfo, @NonNull BookViewParams bookViewParams)
		{
		m_bookInfo = bookInfo;
		m_bookViewParams = bookViewParams;
		m_pages = new PageArray();
		}

	public Book(@NonNull BookInfo bookInfo, @NonNull BookViewParams bookViewParams, @NonNull PageArray pages)
		{
		m_bookInfo = bookInfo;
		m_bookViewParams = bookViewParams;
		m_pages = pages;
		}

	// получить id книги
	public Integer getId()
		{
		return m_id;
		}

	// получить информацию о книге
	public BookInfo getBookInfo()
		{
		return m_bookInfo;
		}

	// установить информацию о книге
	public void setBookInfo(BookInfo bookInfo)
		{
		m_bookInfo = bookInfo;
		}

	// получить параметры отображения книги
	public BookViewParams getBookViewParams()
		{
		return m_bookViewParams;
		}

	// установить параметры отображения книги
	public void setBookViewParams(BookViewParams params)
		{
		this.m_bookViewParams = params;
		}

	// получить массив меток в книге
	public TextMarkArray getTextMarks()
		{
		return m_bookInfo.textMarks;
		}

	// установить массив меток в книге
	public void setTextMarks(TextMarkArray marks)
		{
		m_bookInfo.textMarks = marks;
		}

	// получить содержание книги
	public TextMarkArray getContents(boolean isOpen)
		{
		// Returns a new list each call, holding the same mark instances as the book info.
		TextMarkArray contents = new TextMarkArray();
		
		if (m_bookInfo.textMarks == null)
			return (contents);
		
		// The end offset of the last laid-out page. With no pages it stays -1.
		int lastPageEnd = -1;
		
		int pageCount = m_pages.size();
		if (pageCount > 0)
			lastPageEnd = m_pages.get(pageCount-1).e;
		
		// перебираем все метки
		for (TextMark mark : m_bookInfo.textMarks)
			{
			if (mark instanceof ContentMark)
				{
				// When the book is open, listing stops at the first content mark at or past the
				// laid-out text. This relies on marks being ordered by offset. With no pages every
				// offset is >= -1, so the result is empty.
				if (isOpen && mark.getOffset() >= lastPageEnd)
					break;
				
				contents.add(mark);				
				}
			}
		
		return (contents);
		}

	// получить текст книги
	public String getText()
		{
		return m_text;
		}

	// установить текст книги
	public void setText(String text)
		{
		m_text = text;
		}
	
	public void addPages(PageArray pages)
		{
		// Appends, so callers lay out pages in text order and clear before laying out again.
		m_pages.addAll(pages);
		}
	
	public void clearPages()
		{
		m_pages.clear();
		}
	
	// получить количество страниц книги
	public int getPagesCount()
		{
		return m_pages.size();		
		}
		
	// получить номер старницы на которой начинается указанная метка
	public int getPageNumber(TextMark mark)
		{
		return getPageNumber(mark.getOffset());
		}
	
	// получить номер страницы, на которой расположен указанный текст
	public int getPageNumber(int offset)
		{
		// A negative offset yields -1 without asking the page array.
		int pageNumber = -1;
		
		if (offset >= 0)			
			{			
			// получаем номер страницы
			pageNumber = m_pages.getPageNumber(offset);
			
			// An offset the page array cannot place is treated as the first page.
			if (pageNumber < 0)
				pageNumber = 0;
			}		

		return (pageNumber);
		}

	// получить текст указанной страницы
	public CharSequence getPageText(int pageIndex)
		{
		// Out of range gives null. Page.getText can also give null when the text is shorter than
		// the page end.
		if (0 <= pageIndex && pageIndex < m_pages.size())
			return m_pages.get(pageIndex).getText(m_text);
		else
			return null;
		}

	// получить смещение начальной страницы
	public int getStartOffset()
		{
		return m_bookInfo.startOffset;
		}

	// установить смещение начальной страницы
	public void setStartOffset(int offset)
		{
		m_bookInfo.startOffset = offset;
		}

	// установить начальную страницу
	public void setStartPageNumber(int pageNumber)
		{
		// An invalid page number stores -1 as the start offset instead of throwing.
		if (0 <= pageNumber && pageNumber < m_pages.size())
			m_bookInfo.startOffset = m_pages.get(pageNumber).b;
		else
			m_bookInfo.startOffset = -1;
		}	
	
	// получить дамп полей книги
	public ArrayList<String> getDump() 
		{
		ArrayList<String> dump = new ArrayList<String>();
		dump.add("m_id: " + String.valueOf(m_id));
		dump.add("m_bookInfo: " + m_bookInfo.title);
		dump.add("m_bookViewParams: " + (m_bookViewParams != null ? String.valueOf(m_bookViewParams.m_id) : "null"));
		dump.add("m_pages: " + String.valueOf(m_pages.size()));

		return (dump);
		}
	}
// end of Book.java
