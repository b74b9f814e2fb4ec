/*
 * Draws a circular progress ring with an optional number in its centre. init reads stroke widths,
 * colours and the display mode from attributes. drawInit, run on every onMeasure, turns the
 * measured size into ring rectangles, gradients and paints, so drawing relies on a measure pass
 * having happened first. onDraw paints a background ring, a base ring, a gradient arc for value
 * divided by max starting at the top, then centred text with a gradient fill and a solid outline.
 * setValue and setMaxValue store numbers and request a redraw.
 */
package com.torbetia.alexandrov.library.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;

public class ProgressView extends View {
  /**
   * Decides the centre text: no draws an empty string, Absolute the rounded value, Percent the
   * floored percentage; the ints match the valueType attribute values.
   */
  public enum ValueType {
    no(0),
    Absolute(1),
    Percent(2);

    private int m_id;

    ValueType(int id) {
      m_id = id;
    }

    public int toInt() {
      return m_id;
    }

    /**
     * Linear search over the constants; any id with no match falls back to no.
     */
    public static ValueType fromInt(int id) {
      for (ValueType t : ValueType.values()) {
        if (t.m_id == id) {
          return t;
        }
      }

      return no;
    }
  }

  private RectF m_rectBack = new RectF();
  private RectF m_rect = new RectF();
  private Paint m_paintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint m_paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint m_paintTextFill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint m_paintTextStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
  private PointF m_point = new PointF();
  private Rect m_textBounds = new Rect();
  /**
   * Filled end, start, end from the bar colours in init, so the text shades from endColor through
   * startColor and back.
   */
  private int[] m_textColors = new int[3];
  private int[] m_barColors = new int[2];

  private float m_textStroke;
  private float m_bar;
  private float m_barBack;
  private float m_barOffset;
  private int m_textStrokeColor;
  private int m_barBackColor;
  /**
   * Defaults to 1, so without setMaxValue the value is read as a fraction: 0.5 fills half the
   * ring.
   */
  private float m_valueMax = 1;
  private float m_value = 0;
  private ValueType m_valueType = ValueType.no;

  public ProgressView(Context context) {
    super(context);
    init(context, null);
  }

  public ProgressView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    drawInit();
  }

  protected void init(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView, 0, 0);

      // An unknown integer reads as no, as does building the view without attributes.
      m_valueType = ValueType.fromInt(a.getInteger(R.styleable.ProgressView_valueType, ValueType.no.toInt()));
      m_textStroke = a.getDimension(R.styleable.ProgressView_textStroke, 0f);
      m_bar = a.getDimension(R.styleable.ProgressView_bar, 0f);
      m_barBack = a.getDimension(R.styleable.ProgressView_barBack, 0f);
      m_barOffset = a.getDimension(R.styleable.ProgressView_barOffset, 0f);
      // All four colours default to colorAccent.
      m_textStrokeColor = a.getInteger(R.styleable.ProgressView_textStrokeColor, ContextCompat.getColor(context, R.color.colorAccent));
      m_barBackColor = a.getInteger(R.styleable.ProgressView_barBackColor, ContextCompat.getColor(context, R.color.colorAccent));
      m_barColors[0] = a.getInteger(R.styleable.ProgressView_barStartColor, ContextCompat.getColor(context, R.color.colorAccent));
      m_barColors[1] = a.getInteger(R.styleable.ProgressView_barEndColor, ContextCompat.getColor(context, R.color.colorAccent));
      m_textColors[0] = m_barColors[1];
      m_textColors[1] = m_barColors[0];
      m_textColors[2] = m_barColors[1];

      a.recycle();
    }
  }

  protected void drawInit() {
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();

    // w and h are half the content size, so r is the largest radius that fits; 200 by 120 px with
    // no padding gives w 100, h 60, r 60 and centre (100, 60).
    int w = (getMeasuredWidth() - paddingLeft - paddingRight) / 2;
    int h = (getMeasuredHeight() - paddingTop - paddingBottom) / 2;
    float r = w < h ? w : h;

    int x = paddingLeft + w;
    int y = paddingTop + h;
    // Text size scales with the radius: 1.5r normally, 5r/9 for Percent; r 60 gives 90 or about
    // 33.3.
    float textSize = 3f * r / 2f;

    if (m_valueType == ValueType.Percent)
      textSize = 5f * r / 9f;

    // A stroke is centred on its path, so insetting by half the back width keeps the thick back
    // ring inside the view.
    r -= m_barBack / 2f;
    m_rectBack.set(x - r, y - r, x + r, y + r);
    // The front ring moves in by half the width difference, less barOffset; r 60, barBack 10, bar
    // 6 and offset 0 give a back radius of 55 and a front radius of 53.
    r -= ((m_barBack - m_bar) / 2f - m_barOffset);
    m_rect.set(x - r, y - r, x + r, y + r);

    m_point.set(x, y);

    // A sweep gradient starts at 3 o'clock; rotating it 270 degrees moves the start to 12 o'clock,
    // matching the arc's start angle in onDraw.
    Shader barShader = new SweepGradient(x, y, m_barColors, null);
    Matrix barMatrix = new Matrix();
    barMatrix.preRotate(270f, x, y);
    barShader.setLocalMatrix(barMatrix);

    // r now sits near the inner edge of the front ring; the text gradient spans that diameter, is
    // tilted 150 degrees about the centre, and repeats beyond it.
    r -= m_bar / 2f + m_barOffset;
    Shader textShader = new LinearGradient(x - r, y, x + r, y, m_textColors, null, Shader.TileMode.REPEAT);
    Matrix textMatrix = new Matrix();
    textMatrix.preRotate(150f, x, y);
    textShader.setLocalMatrix(textMatrix);

    m_paintBack.setStyle(Paint.Style.STROKE);
    m_paintBack.setStrokeWidth(m_barBack);
    m_paintBack.setColor(m_barBackColor);

    m_paint.setStyle(Paint.Style.STROKE);
    m_paint.setStrokeWidth(m_bar);
    m_paint.setColor(m_textStrokeColor);

    m_paintProgress.setShader(barShader);
    m_paintProgress.setStyle(Paint.Style.STROKE);
    m_paintProgress.setStrokeWidth(m_bar);

    // The progress typeface comes from StyleManager and is used in bold for both text paints.
    Typeface barFont = Typeface.create(StyleManager.getInstance(getContext()).getTypeface(StyleManager.FONT_ID_BOOK_PROGRESS), Typeface.BOLD);

    m_paintTextFill.setShader(textShader);
    m_paintTextFill.setStyle(Paint.Style.FILL);
    m_paintTextFill.setTextSize(textSize);
    m_paintTextFill.setTextAlign(Paint.Align.CENTER);
    m_paintTextFill.setTypeface(barFont);

    m_paintTextStroke.setColor(m_textStrokeColor);
    m_paintTextStroke.setStyle(Paint.Style.STROKE);
    m_paintTextStroke.setStrokeWidth(m_textStroke);
    m_paintTextStroke.setTextSize(textSize);
    m_paintTextStroke.setTextAlign(Paint.Align.CENTER);
    m_paintTextStroke.setTypeface(barFont);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Fraction of the ring to fill; a sweep of 360 or more makes drawArc draw the full oval.
    float p = m_value / m_valueMax;
    String text = "";

    canvas.drawOval(m_rectBack, m_paintBack);
    canvas.drawOval(m_rect, m_paint);
    // 270 is 12 o'clock; the sweep is floored to whole degrees, so p 0.333 gives 119.
    canvas.drawArc(m_rect, 270, (float) Math.floor(360 * p), false, m_paintProgress);

    switch (m_valueType) {
      case Absolute: text = String.format("%d", Math.round(m_value)); break;
      // Flooring means 99.9 percent shows 99%, and only a full ring reads 100%.
      case Percent: text = String.format("%d%%", (int) Math.floor(p * 100)); break;
      default: break;
    }

    // Bounds come from the stroke paint; subtracting exactCenterY, which is negative for text
    // above the baseline, lowers the baseline so the glyphs sit centred on the ring centre.
    m_paintTextStroke.getTextBounds(text, 0, text.length(), m_textBounds);
    canvas.drawText(text, m_point.x, m_point.y - m_textBounds.exactCenterY(), m_paintTextFill);
    // The outline is drawn after the fill so it stays on top.
    canvas.drawText(text, m_point.x, m_point.y - m_textBounds.exactCenterY(), m_paintTextStroke);
  }

  public void setMaxValue(float value) {
    m_valueMax = value;

    // Lowering the max also lowers the current value, while setValue stores its input unchanged.
    if (m_value > m_valueMax) {
      m_value = m_valueMax;
    }

    invalidate();
  }

  public void setValue(float value) {
    m_value = value;
    invalidate();
  }
}
