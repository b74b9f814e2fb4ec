package com.torbetia.alexandrov.library.model;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base for any mark placed at a character offset in the book text. -1 means the offset is unset.
 */
public abstract class TextMark implements Serializable
	{
	private static final byte VERSION = 1;
	private static final long serialVersionUID = -8111161470768083091L;
		
	// имя колонки в DB
	public final static String COLUMN_NAME_OFFSET = "offset";			

	// смещение закладки относительно начала книги
	@DatabaseField(columnName = COLUMN_NAME_OFFSET, canBeNull = false)
	public int m_offset = -1;
	
	// конструктор по умолчанию
	protected TextMark()
		{}

	// конструктор с параметрами
	protected TextMark(int offset)
		{
		m_offset = offset;
		}

	// конструктор копирования
	protected TextMark(@NonNull TextMark other)
		{
		m_offset = other.m_offset;
		}
		
	// получить копию экземпляра
	public abstract TextMark getCopy();
	
	// получить смещение метки в тексте
	public int getOffset()
		{
		return m_offset;
		}

	// установить смещение метки в тексте
	public void setOffset(int offset)
		{
		m_offset = offset;
		}
	
	// запись данных метки в поток
	protected void writeObject(ObjectOutputStream os) throws IOException
		{
		// Each class level writes its own version byte before its fields. Subclasses call this
		// first and then append their own part.
		os.writeByte(VERSION);
		os.writeInt(m_offset);
		}

	// чтение данных метки из потока
	protected void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
		{
		// Version is read only to keep the stream aligned. Older or newer layouts are not told
		// apart.
		@SuppressWarnings("unused")
		byte version = is.readByte();
		m_offset = is.readInt();
		}		
	}
// end of TextMark.java
