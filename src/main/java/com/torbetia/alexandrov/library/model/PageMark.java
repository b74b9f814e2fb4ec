/*
 * A mark that carries only the offset inherited from TextMark. Its serialized form is the parent's
 * version byte and offset followed by one version byte of its own, with no other data.
 */
package com.torbetia.alexandrov.library.model;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// метка страницы
public class PageMark extends TextMark implements Serializable
	{
	private static final byte VERSION = 1;
	private static final long serialVersionUID = 5575300920338139882L;

	// конструктор с параметрами
	public PageMark(int offset)
		{
		super(offset);
		}

	// конструктор копирования
	public PageMark(@NonNull PageMark other)
		{
		super(other);
		}

	// получить копию экземпляра
	@Override
	public PageMark getCopy()
		{
		return new PageMark(this);
		}

	@Override
	protected void writeObject(ObjectOutputStream os) throws IOException
		{
		super.writeObject(os);
		os.writeByte(VERSION);
		}

	@Override
	protected void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
		{
		super.readObject(is);
		// The version byte must be consumed so reading stays aligned with what writeObject wrote;
		// its value is not checked.
		@SuppressWarnings("unused")
		byte version = is.readByte();
		}
	}
//end of PageMark.java
