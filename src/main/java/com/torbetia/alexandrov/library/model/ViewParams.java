package com.torbetia.alexandrov.library.model;

import android.text.TextPaint;

/**
 * Measured text area of the page view and the text settings a layout needs. Width and height
 * exclude the padding. BookViewParams keeps the part that identifies a stored layout.
 */
public class ViewParams
	{
	// отступы текста
	public int m_paddingLeft = 0;
	public int m_paddingTop = 0;
	public int m_paddingRight = 0;
	public int m_paddingBottom = 0;

	// размер области текста
	public int m_width = 0;
	public int m_height = 0;

	// шрифт
	public String m_fontName = "";
	public float m_fontSize = 0;
	public float m_textSize = 0;

	// параметры строк
	public float m_lineSpacingMultiplier = 1.0f;
	/**
	 * A multiplier of 1 and an extra of 0 give the font's own line height, the same defaults
	 * TextView uses.
	 */
	public float m_lineSpacingExtra = 0;
	public boolean m_includeFontPadding = true;

	// краска текста для StaticLayout
	public TextPaint m_textPaint = null;

	public ViewParams()
		{
		}
	}
// end of ViewParams.java
