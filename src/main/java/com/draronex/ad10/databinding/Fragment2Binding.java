package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code fragment_2.xml}
 */
public final class Fragment2Binding implements ViewBinding {
  /**
   * Only the root is kept; no child lookups happen, so a missing ID can never cause bind to fail.
   */
  private final LinearLayout rootView;

  private Fragment2Binding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of Fragment2Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new Fragment2Binding instance
   */
  public static Fragment2Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of Fragment2Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new Fragment2Binding instance
   */
  public static Fragment2Binding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is always false here so inflate returns the layout root rather than parent.
    View root = inflater.inflate(R.layout.fragment_2, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of Fragment2Binding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new Fragment2Binding instance
   */
  public static Fragment2Binding bind(View rootView) {
    // Besides this null check, a root that is not a LinearLayout fails the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new Fragment2Binding((LinearLayout) rootView);
  }
}
