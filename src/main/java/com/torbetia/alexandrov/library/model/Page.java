package com.torbetia.alexandrov.library.model;

import com.torbetia.alexandrov.library.analytics.acra.AcraReporter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Character bounds of one laid-out page. b is inclusive and e exclusive, as substring uses them.
 */
public class Page implements Serializable
	{
	private static final byte VERSION = 1;
	
	// границы страницы (первый и последний символы страницы)
	public int b;
	public int e;
	
	public Page(int begin, int end) 
		{
		b = begin;
		e = end;
		}
	
	// получить текст страницы
	public String getText(String bookText)
		{
		String pageText = null;
		
		int textSize = bookText.length();

		// Guards against a page computed for a longer text. Instead of throwing, it logs the
		// bounds and returns null.
		if (e <= textSize)
			pageText = bookText.substring(b, e);
		else
			AcraReporter.logData(AcraReporter.ACRA_LOG_DATA_KEY_GET_PAGE_TEXT, String.format("%d - %d from %d", b, e, textSize));
		
		return (pageText);
		}
	
	// (!) private - для сериализации с помощью переопределения writeObject/readObject
	private void writeObject(ObjectOutputStream os) throws IOException
		{
		// The stream layout is version byte, b, e. readObject reads in this order.
		os.writeByte(VERSION);
		os.writeInt(b);
		os.writeInt(e);
		}

	// (!) private - для сериализации с помощью переопределения writeObject/readObject
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
		{
		@SuppressWarnings("unused")
		byte version = is.readByte();
		b = is.readInt();
		e = is.readInt();
		}
	}
// end of Page.java
