/*
 * Builds a drawer entry with an image, a label and a "new" marker, choosing a vertical or
 * horizontal inflated layout. init picks the layout from android:orientation, then fills the label
 * and image from android:text and android:src. A view built without attributes always gets the
 * horizontal layout and leaves the image untouched. setText and setNew change the label and marker
 * after construction.
 */
package com.torbetia.alexandrov.library.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;

public class DrawerItem extends LinearLayout {
  /**
   * Kept as fields because setText and setNew reach them after inflation; the image view is needed
   * only inside init.
   */
  TextView tvText;
  ImageView ivNew;

  public DrawerItem(Context context) {
    super(context);
    init(context, null);
  }

  public DrawerItem(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public DrawerItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public DrawerItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  protected void init(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerItem, 0, 0);
      // HORIZONTAL is the fallback when the attribute is absent.
      int orientation = a.getInt(R.styleable.DrawerItem_android_orientation, LinearLayout.HORIZONTAL);

      // Any orientation other than VERTICAL, including the default HORIZONTAL, gives the horizontal layout.
      if (orientation == LinearLayout.VERTICAL)
        inflate(context, R.layout.item_drawer_vertical, this);
      else
        inflate(context, R.layout.item_drawer_horizontal, this);

      ImageView ivImage = (ImageView) findViewById(R.id.iv_image);
      tvText = (TextView) findViewById(R.id.tv_text);
      ivNew = (ImageView) findViewById(R.id.iv_new);
      String text = a.getString(R.styleable.DrawerItem_android_text);
      // A result of 0 means no src was set, because 0 is never a valid resource id, so the image
      // keeps its layout default.
      int image = a.getResourceId(R.styleable.DrawerItem_android_src, 0);

      if (text != null) {
        tvText.setText(text);
      }

      if (image != 0) {
        ivImage.setImageResource(image);
      }

      // Recycled only after every value has been read; the TypedArray must not be touched after
      // this.
      a.recycle();
    }
    else {
      inflate(context, R.layout.item_drawer_horizontal, this);
      tvText = (TextView) findViewById(R.id.tv_text);
      ivNew = (ImageView) findViewById(R.id.iv_new);
    }
  }

  public void setText(@StringRes int resId) {
    tvText.setText(resId);
  }

  public void setNew(boolean isNew) {
    // The null check covers a layout where findViewById found no iv_new; GONE also frees the
    // marker's space instead of just hiding it.
    if (ivNew != null) {
      ivNew.setVisibility(isNew ? VISIBLE : GONE);
    }
  }
}
