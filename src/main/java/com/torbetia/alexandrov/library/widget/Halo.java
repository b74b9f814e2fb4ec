/*
 * Paints a soft glow frame from eight views inflated from the halo layout: four corners and four
 * straight strips. init reads thickness, edge and two colours, then makes the corners
 * thickness-sized squares and gives the strips a thickness-sized cross dimension. Each onLayout
 * rebuilds the backgrounds in createHalo, where corners get a radial gradient centred on their
 * inner corner and clipped to a quarter circle, and strips get a linear gradient running outward.
 * The gradient keeps startColor solid out to the edge distance, then fades to endColor at the
 * outer rim.
 */
package com.torbetia.alexandrov.library.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torbetia.alexandrov.library.R;

public class Halo extends RelativeLayout {
  protected View vTopLeft;
  protected View vTop;
  protected View vTopRight;
  protected View vBottomLeft;
  protected View vBottom;
  protected View vBottomRight;
  protected View vLeft;
  protected View vRight;

  /**
   * Distance in pixels from the inner side over which startColor stays solid; init clamps it to
   * thickness so the middle gradient stop lies between 0 and 1.
   */
  protected int m_edge;
  /**
   * Glow width in pixels; it stays 0 without attributes, which leaves all eight views at size
   * zero.
   */
  protected int m_thickness;
  protected int m_colorStart;
  protected int m_colorEnd;

  public Halo(Context context) {
    super(context);
    init(context, null);
  }

  public Halo(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public Halo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public Halo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  protected void init(Context context, AttributeSet attrs) {
    inflate(context, R.layout.halo, this);

    vTopLeft = findViewById(R.id.v_halo_top_left);
    vTop = findViewById(R.id.v_halo_top);
    vTopRight = findViewById(R.id.v_halo_top_right);
    vBottomLeft = findViewById(R.id.v_halo_bottom_left);
    vBottom = findViewById(R.id.v_halo_bottom);
    vBottomRight = findViewById(R.id.v_halo_bottom_right);
    vLeft = findViewById(R.id.v_halo_left);
    vRight = findViewById(R.id.v_halo_right);

    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Halo, 0, 0);
      m_thickness = a.getDimensionPixelSize(R.styleable.Halo_thickness, 0);
      m_edge = a.getDimensionPixelSize(R.styleable.Halo_edge, 0);
      // startColor defaults to the platform primary_text_light colour and endColor to transparent,
      // so by default the glow fades out.
      m_colorStart = a.getColor(R.styleable.Halo_startColor, ContextCompat.getColor(context, android.R.color.primary_text_light));
      m_colorEnd = a.getColor(R.styleable.Halo_endColor, ContextCompat.getColor(context, android.R.color.transparent));
      a.recycle();

      // Example: thickness 20 and edge 30 becomes edge 20, placing the middle stop at 1, so the
      // whole band is solid startColor with no fade.
      if (m_edge > m_thickness) {
        m_edge = m_thickness;
      }
    }

    // Only each view's cross size is set here; how far a strip runs along its side comes from the
    // halo layout.
    LayoutParams p = (LayoutParams) vTopLeft.getLayoutParams();
    p.height = p.width = m_thickness;
    vTopLeft.setLayoutParams(p);

    p = (LayoutParams) vTop.getLayoutParams();
    p.height = m_thickness;
    vTop.setLayoutParams(p);

    p = (LayoutParams) vTopRight.getLayoutParams();
    p.height = p.width = m_thickness;
    vTopRight.setLayoutParams(p);

    p = (LayoutParams) vBottomLeft.getLayoutParams();
    p.height = p.width = m_thickness;
    vBottomLeft.setLayoutParams(p);

    p = (LayoutParams) vBottom.getLayoutParams();
    p.height = m_thickness;
    vBottom.setLayoutParams(p);

    p = (LayoutParams) vBottomRight.getLayoutParams();
    p.height = p.width = m_thickness;
    vBottomRight.setLayoutParams(p);

    p = (LayoutParams) vLeft.getLayoutParams();
    p.width = m_thickness;
    vLeft.setLayoutParams(p);

    p = (LayoutParams) vRight.getLayoutParams();
    p.width = m_thickness;
    vRight.setLayoutParams(p);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Rebuilt after every layout pass; the shader coordinates depend only on thickness, not on the
    // view's size.
    createHalo();
  }

  private void createHalo() {
    // Without attributes, or with a thickness of 0, the views have no size and there is no glow.
    if (m_thickness <= 0) {
      return;
    }

    // startColor appears twice so the band from 0 to edge/thickness is flat before fading;
    // thickness 20 and edge 5 give stops 0, 0.25, 1, and the float cast keeps 5/20 from becoming
    // 0.
    int[] gradient = new int[] {m_colorStart, m_colorStart, m_colorEnd};
    float[] position = new float[] {0, m_edge/(float)m_thickness, 1f};

    // top left
    float[] outerRadii = new float[] {m_thickness, m_thickness, 0, 0, 0, 0, 0, 0};
    // RoundRectShape radii come in x,y pairs for top-left, top-right, bottom-right and
    // bottom-left; rounding only the outer corner by thickness turns the square into a quarter
    // circle.
    RectShape r = new RoundRectShape(outerRadii, null, null);
    ShapeDrawable d = new ShapeDrawable(r);
    // Centred on (thickness, thickness), the square's inner bottom-right corner, with radius
    // thickness, so the colour fades toward the rounded outer corner.
    RadialGradient g = new RadialGradient(m_thickness, m_thickness, m_thickness, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(g);
    vTopLeft.setBackground(d);

    // top
    r = new RectShape();
    d = new ShapeDrawable(r);
    // Runs from y = thickness, the side touching the content, up to y = 0, so startColor sits next
    // to the content and fades upward.
    LinearGradient lg = new LinearGradient(0, m_thickness, 0, 0, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(lg);
    vTop.setBackground(d);

    // top right
    outerRadii = new float[] {0, 0, m_thickness, m_thickness, 0, 0, 0, 0};
    r = new RoundRectShape(outerRadii, null, null);
    d = new ShapeDrawable(r);
    // Centre (0, thickness) is this square's inner bottom-left corner.
    g = new RadialGradient(0, m_thickness, m_thickness, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(g);
    vTopRight.setBackground(d);

    // bottom left
    outerRadii = new float[] {0, 0, 0, 0, 0, 0, m_thickness, m_thickness};
    r = new RoundRectShape(outerRadii, null, null);
    d = new ShapeDrawable(r);
    // Centre (thickness, 0) is this square's inner top-right corner.
    g = new RadialGradient(m_thickness, 0, m_thickness, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(g);
    vBottomLeft.setBackground(d);

    // bottom
    r = new RectShape();
    d = new ShapeDrawable(r);
    // Starts at y = 0, now the side touching the content, and fades downward.
    lg = new LinearGradient(0, 0, 0, m_thickness, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(lg);
    vBottom.setBackground(d);

    // bottom right
    outerRadii = new float[] {0, 0, 0, 0, m_thickness, m_thickness, 0, 0};
    r = new RoundRectShape(outerRadii, null, null);
    d = new ShapeDrawable(r);
    // Centre (0, 0) is this square's inner top-left corner.
    g = new RadialGradient(0, 0, m_thickness, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(g);
    vBottomRight.setBackground(d);

    // left
    r = new RectShape();
    d = new ShapeDrawable(r);
    // Runs from x = thickness at the content side out to x = 0.
    lg = new LinearGradient(m_thickness, 0, 0, 0, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(lg);
    vLeft.setBackground(d);

    // right
    r = new RectShape();
    d = new ShapeDrawable(r);
    // Runs from x = 0 at the content side out to x = thickness.
    lg = new LinearGradient(0, 0, m_thickness, 0, gradient, position, Shader.TileMode.CLAMP);
    d.getPaint().setShader(lg);
    vRight.setBackground(d);
  }
}
