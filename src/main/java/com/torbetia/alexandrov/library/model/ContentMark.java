/*
 * A table-of-contents entry: a text label tied to an offset in the book text, which
 * Book.getContents collects from a book's marks. Serialization writes the parent's version byte
 * and offset first, then this class's version byte and the text, and readObject reads them back in
 * the same order.
 */
package com.torbetia.alexandrov.library.model;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ContentMark extends TextMark implements Serializable
	{
	private static final byte VERSION = 1;
	private static final long serialVersionUID = 1993662257473853763L;
	
	// текст метки
	private 	String m_text = "";			

	// конструктор копирования
	public ContentMark(@NonNull ContentMark other)
		{
		super(other);
		m_text = other.m_text;
		}

	// конструктор с параметрами
	public ContentMark(String text, int offset)
		{
		super(offset);
		m_text = text;
		}

	// получить копию экземпляра
	@Override
	public ContentMark getCopy()
		{
		return new ContentMark(this);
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
	
	@Override
	protected void writeObject(ObjectOutputStream os) throws IOException
		{
		super.writeObject(os);
		os.writeByte(VERSION);
		// writeUTF throws UTFDataFormatException if the text encodes to more than 65535 bytes.
		os.writeUTF(m_text);
		}

	@Override
	protected void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
		{
		super.readObject(is);
		@SuppressWarnings("unused")
		byte version = is.readByte();
		m_text = is.readUTF();
		}	
	}
// end of ContentMark.java
