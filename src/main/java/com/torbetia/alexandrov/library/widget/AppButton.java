/*
 * Wraps a Button and an ImageView, inflated from widget_app_button, inside a FrameLayout so XML
 * can declare a labelled button with a tinted icon. Every constructor goes through init, which
 * inflates the layout, finds both children, relays inner button clicks to this view, and applies
 * padding, text and icon when attributes are present. setTypeface and setText pass straight to the
 * inner button.
 */
package com.torbetia.alexandrov.library.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.R;

public class AppButton extends FrameLayout {
  private Button btnButton;
  private ImageView ivIcon;

  public AppButton(Context context) {
    super(context);
    init(context, null);
  }

  public AppButton(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public AppButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public AppButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  protected void init(Context context, AttributeSet attrs) {
    inflate(context, R.layout.widget_app_button, this);
    btnButton = (Button) findViewById(R.id.btn_button);
    ivIcon = (ImageView) findViewById(R.id.iv_icon);

    // The inner Button handles taps itself, so this relay is what lets a click listener set on the
    // AppButton fire through performClick.
    btnButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        performClick();
      }
    });

    if (attrs != null) {
      // Values are read by position in this array, so indices 0, 1 and 2 below must follow the
      // order paddingLeft, paddingRight, text.
      TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.paddingLeft, android.R.attr.paddingRight, android.R.attr.text});
      int paddingLeft = a.getDimensionPixelSize(0, 0);
      int paddingRight = a.getDimensionPixelSize(1, 0);
      String text = a.getString(2);
      a.recycle();

      a = context.obtainStyledAttributes(attrs, R.styleable.AppButton, 0, 0);
      Drawable icon = a.getDrawable(R.styleable.AppButton_icon);
      a.recycle();

      // Only the horizontal padding reaches the inner button; its top and bottom padding are set
      // to 0 whatever the XML says.
      btnButton.setPadding(paddingLeft, 0, paddingRight, 0);
      if (text != null) {
        btnButton.setText(text);
      }

      // A given icon is tinted with button_border_enabled using SRC_IN, so only its shape shows in
      // that colour; with no icon it is INVISIBLE, which keeps its layout space.
      if (icon != null) {
        ivIcon.setImageDrawable(icon);
        ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.button_border_enabled), PorterDuff.Mode.SRC_IN);
      }
      else {
        ivIcon.setVisibility(INVISIBLE);
      }
    }
  }

  public void setTypeface(Typeface typeface) {
    btnButton.setTypeface(typeface);
  }

  public void setText(String text) {
    btnButton.setText(text);
  }
}
