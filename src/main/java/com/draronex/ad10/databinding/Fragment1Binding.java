package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code fragment_1.xml}
 */
public final class Fragment1Binding implements ViewBinding {
  /**
   * Only the root is held; bind looks up no child views, so it can only fail on a null or wrongly
   * typed root.
   */
  private final LinearLayout rootView;

  private Fragment1Binding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of Fragment1Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new Fragment1Binding instance
   */
  public static Fragment1Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of Fragment1Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new Fragment1Binding instance
   */
  public static Fragment1Binding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout root; parent only supplies
    // layout params.
    View root = inflater.inflate(R.layout.fragment_1, parent, false);
    // parent must be non-null when this flag is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of Fragment1Binding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new Fragment1Binding instance
   */
  public static Fragment1Binding bind(View rootView) {
    // A non-null root that is not a LinearLayout fails the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new Fragment1Binding((LinearLayout) rootView);
  }
}
