/*
 * Holds the font and page size that a book's pages were laid out for, stored as a row of the
 * book_view_params table through ORMLite and passed between Android components as a Parcelable.
 * The row id is filled in on save; equals, hashCode, isEqual and the comparator ignore it and look
 * only at font name, font size, width and height, so two rows with the same settings match. The
 * Parcel constructor must read the five fields in the order writeToParcel writes them.
 */
package com.torbetia.alexandrov.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Comparator;

@DatabaseTable(tableName = "book_view_params")
public class BookViewParams implements Parcelable
	{
	static public final String COLUMN_NAME_FONT_NAME 	= "font_name";
	static public final String COLUMN_NAME_FONT_SIZE	= "font_size";
	static public final String COLUMN_NAME_PAGE_WIDTH	= "page_width";
	static public final String COLUMN_NAME_PAGE_HEIGHT	= "page_height";
	
	// идентификатор записи (заполняется автоматически после сохранения)
	@DatabaseField(columnName = "_id", generatedId = true)
	protected int m_id = 0;		
	
	// имя шрифта
	@DatabaseField(columnName = COLUMN_NAME_FONT_NAME, canBeNull = false)
	public String m_fontName;

	// размер шрифта
	@DatabaseField(columnName = COLUMN_NAME_FONT_SIZE, canBeNull = false)
	public float m_fontSize;

	// ширина буфера отображения
	@DatabaseField(columnName = COLUMN_NAME_PAGE_WIDTH, canBeNull = false)
	public int m_pageWidth;
			
	// высота буфера отображения
	@DatabaseField(columnName = COLUMN_NAME_PAGE_HEIGHT, canBeNull = false)
	public int m_pageHeight;

	// конструктор по умолчанию
	public BookViewParams()
		{
		// Sets a non-null font name so equals, hashCode and the comparator can run on a fresh
		// instance without hitting a null.
		m_id = 0;
		m_fontName = "";
		m_fontSize = 0;
		m_pageWidth = 0;
		m_pageHeight = 0;
		}
	
	public BookViewParams(ViewParams textViewParams)
		{
		m_id = 0;
		// Copies from ViewParams, mapping its width and height to page width and height; id 0
		// marks a row not yet saved.
		m_fontName = textViewParams.m_fontName;
		m_fontSize = textViewParams.m_fontSize;
		m_pageWidth = textViewParams.m_width;
		m_pageHeight = textViewParams.m_height;
		}

	// конструктор для parcelable
	private BookViewParams(Parcel in)
	{
	// Reads the id too, unlike equals, so a parcelled copy keeps its row id; the order must match
	// writeToParcel exactly.
	m_id = in.readInt();
	m_fontName = in.readString();
	m_fontSize = in.readFloat();
	m_pageWidth = in.readInt();
	m_pageHeight = in.readInt();
	}
	
	@Override
	public boolean equals(Object other)
		{
		if (!(other instanceof BookViewParams))
			return false;
		
		BookViewParams bookViewParams = (BookViewParams) other;

		// Font sizes are compared as exact floats, so 12.0 and 12.0001 differ.
		return
					m_fontName.equals(bookViewParams.m_fontName)
					&& m_fontSize == bookViewParams.m_fontSize
					&& m_pageWidth == bookViewParams.m_pageWidth
					&& m_pageHeight == bookViewParams.m_pageHeight;
		}

	@Override
	public int hashCode()
		{
		// Hashes the four fields that equals compares, each as text, with the usual multiply-by-31
		// pattern; the long total is cut to its low 32 bits by the cast.
		long hashCode = 0;

		hashCode = hashCode * 31 + m_fontName.hashCode();
		hashCode = hashCode * 31 + String.valueOf(m_fontSize).hashCode();
		hashCode = hashCode * 31 + String.valueOf(m_pageWidth).hashCode();
		hashCode = hashCode * 31 + String.valueOf(m_pageHeight).hashCode();
		
		return (int)hashCode;
		}

	// get id
	public Integer getId()
		{
		return m_id;
		}

	// set id from other view params
	public void setId(BookViewParams viewParams)
		{
		// Copies only the id; the font and page fields of this instance stay unchanged.
		this.m_id = viewParams.m_id;
		}
	
	// сравнить с данным ViewParams
	public boolean isEqual (ViewParams viewParams)
		{
		// Same test as equals but against a ViewParams, whose m_width and m_height correspond to
		// page width and height.
		return
					m_pageWidth == viewParams.m_width
					&& m_pageHeight == viewParams.m_height 
					&& m_fontName.equals(viewParams.m_fontName)
					&& m_fontSize == viewParams.m_fontSize;
		}
	
	// получить дамп параметров отображения книги
	public ArrayList<String> getDump() 
		{
		ArrayList<String> dump = new ArrayList<String>();
		dump.add("m_id: " + String.valueOf(m_id));
		dump.add("m_fontName: " + m_fontName);
		dump.add("m_fontSize: " + String.valueOf(m_fontSize));
		dump.add("m_pageWidth: " + String.valueOf(m_pageWidth));
		dump.add("m_pageHeight: " + String.valueOf(m_pageHeight));

		return (dump);
		}

	// описание содержимого parcel
	@Override
	public int describeContents()
		{
		return 0;
		}

	// запись данных объекта в parcel
	@Override
	public void writeToParcel(Parcel dest, int flags)
		{
		dest.writeInt(m_id);
		dest.writeString(m_fontName);
		dest.writeFloat(m_fontSize);
		dest.writeInt(m_pageWidth);
		dest.writeInt(m_pageHeight);
		}

	// создание объектов из parcel
	public static final Parcelable.Creator<BookViewParams> CREATOR = new Parcelable.Creator<BookViewParams>()
		{
		@Override
		public BookViewParams createFromParcel(Parcel in) 
			{
			return new BookViewParams(in);
			}

		@Override
		public BookViewParams[] newArray(int size)
			{
			return new BookViewParams[size];
			}		
		};

	// comparator for BookViewParams
	public static final Comparator<BookViewParams> comparator = new Comparator<BookViewParams>()
		{
		@Override
		public int compare(BookViewParams params1, BookViewParams params2)
			{
			// Orders by font name, then size, width and height, each step only when the earlier
			// ones tie; for equal names and sizes 12.5 and 14, signum(-1.5) gives -1, so the first
			// sorts earlier.
			int dif = params1.m_fontName.compareTo(params2.m_fontName);

			if (dif == 0)
				dif = (int)Math.signum(params1.m_fontSize - params2.m_fontSize);
			
			if (dif == 0)
				dif = (int)Math.signum(params1.m_pageWidth - params2.m_pageWidth);
			
			if (dif == 0)
				dif = (int)Math.signum(params1.m_pageHeight - params2.m_pageHeight);
			
			return dif;
			}
		};	
	}
// end of BookViewParams.java
