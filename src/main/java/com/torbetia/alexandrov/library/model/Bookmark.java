package com.torbetia.alexandrov.library.model;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;

/**
 * A bookmark row with its own table, linked to its book's info. The offset column comes from
 * TextMark.
 */
@DatabaseTable(tableName = "bookmark")
public class Bookmark extends TextMark
	{
	public final static String COLUMN_NAME_BOOK_INFO	= "book_info";
	public final static String COLUMN_NAME_TEXT			= "text";
	
	// идентификатор записи (заполняется автоматически после сохранения)
	@DatabaseField(columnName = "_id", generatedId = true)
	public int m_id = 0;
	
	// текст закладки
	@DatabaseField(columnName = COLUMN_NAME_TEXT, canBeNull = false)
	public String m_text;			
		
	// ссылка на книгу, в которой создана данная закладка
	@DatabaseField(columnName = COLUMN_NAME_BOOK_INFO, foreign = true, canBeNull = false, foreignAutoRefresh = true)
	public BookInfo m_bookInfo;
	
	// флаг|выбрана данная закладка или нет
	private boolean m_checked = false;		
	
	// конструктор по умолчанию
	public Bookmark()
		{}
	
	// конструктор с параметрами
	public Bookmark(int offset, String text, @NonNull BookInfo bookInfo)
		{
		super(offset);
		m_text = text;
		m_bookInfo = bookInfo;
		}

	// конструктор копирования
	public Bookmark(@NonNull Bookmark other)
		{
		super(other);
		m_text = other.m_text;
		m_bookInfo = other.m_bookInfo;
		}

	// получить копию экземпляра
	@Override
	public Bookmark getCopy()
		{
		return new Bookmark(this);
		}

	// получить текст в метке
	public String getText()
		{
		return m_text;
		}

	// установить текст в метке
	public void setText(String text)
		{
		m_text = text;
		}

	// получить информацию о книге, в которой находится данная закладка
	public BookInfo getBookInfo()
		{
		return m_bookInfo;
		}

	// получить флаг того, что эта закладка отмечена как выбранная
	public boolean isChecked()
		{
		return m_checked;
		}

	// установить флаг того, что эта закладка отмечена как выбранная
	public void setChecked(boolean checked)
		{
		this.m_checked = checked;
		}

	// получить дамп полей закладки
	public ArrayList<String> getDump() 
		{
		ArrayList<String> dump = new ArrayList<String>();
		dump.add("m_id: " + String.valueOf(m_id));
		dump.add("m_offset: " + String.valueOf(m_offset));
		dump.add("m_text: " + m_text);
		dump.add("m_bookInfo: " + m_bookInfo.title);
		
		return (dump);
		}
	}
// end of Bookmark.java
