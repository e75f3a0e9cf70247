package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code activity_start.xml}
 */
public final class ActivityStartBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final FrameLayout content;

  public final ImageView imgStart;

  public final LinearLayout layoutRoot;

  public final RelativeLayout layoutYd;

  public final RadioButton rb1;

  public final RadioButton rb2;

  public final RadioButton rb3;

  public final RadioButton rb4;

  public final ViewPager vp;

  private ActivityStartBinding(LinearLayout rootView, FrameLayout content, ImageView imgStart,
      LinearLayout layoutRoot, RelativeLayout layoutYd, RadioButton rb1, RadioButton rb2,
      RadioButton rb3, RadioButton rb4, ViewPager vp) {
    this.rootView = rootView;
    this.content = content;
    this.imgStart = imgStart;
    this.layoutRoot = layoutRoot;
    this.layoutYd = layoutYd;
    this.rb1 = rb1;
    this.rb2 = rb2;
    this.rb3 = rb3;
    this.rb4 = rb4;
    this.vp = vp;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ActivityStartBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new ActivityStartBinding instance
   */
  public static ActivityStartBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ActivityStartBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new ActivityStartBinding instance
   */
  public static ActivityStartBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so bind receives the layout root; attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    // parent must be non-null when this flag is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of ActivityStartBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new ActivityStartBinding instance
   */
  public static ActivityStartBinding bind(View rootView) {
    // id is set before each lookup, so after a break it names the first missing view in lookup
    // order.
    int id;
    // Lookups run content, img_start, layout_yd, rb_1 to rb_4, vp; when several views are missing
    // only the first is reported.
    missingId: {
      id = R.id.content;
      FrameLayout content = (FrameLayout) rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.img_start;
      ImageView imgStart = (ImageView) rootView.findViewById(id);
      if (imgStart == null) {
        break missingId;
      }

      // layoutRoot is the root itself, not a lookup, so id is left unchanged and this step can
      // never break; a non-LinearLayout root throws ClassCastException here.
      LinearLayout layoutRoot = (LinearLayout) rootView;

      id = R.id.layout_yd;
      RelativeLayout layoutYd = (RelativeLayout) rootView.findViewById(id);
      if (layoutYd == null) {
        break missingId;
      }

      id = R.id.rb_1;
      RadioButton rb1 = (RadioButton) rootView.findViewById(id);
      if (rb1 == null) {
        break missingId;
      }

      id = R.id.rb_2;
      RadioButton rb2 = (RadioButton) rootView.findViewById(id);
      if (rb2 == null) {
        break missingId;
      }

      id = R.id.rb_3;
      RadioButton rb3 = (RadioButton) rootView.findViewById(id);
      if (rb3 == null) {
        break missingId;
      }

      // The four radio buttons are checked one by one; a missing rb_3 is reported even when rb_4
      // is also absent.
      id = R.id.rb_4;
      RadioButton rb4 = (RadioButton) rootView.findViewById(id);
      if (rb4 == null) {
        break missingId;
      }

      id = R.id.vp;
      ViewPager vp = (ViewPager) rootView.findViewById(id);
      if (vp == null) {
        break missingId;
      }

      // layoutRoot and the root passed here are the same object, so getRoot() and layoutRoot
      // always return one view.
      return new ActivityStartBinding((LinearLayout) rootView, content, imgStart, layoutRoot,
          layoutYd, rb1, rb2, rb3, rb4, vp);
    }
    // getResourceName converts the numeric ID into "package:type/name" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
