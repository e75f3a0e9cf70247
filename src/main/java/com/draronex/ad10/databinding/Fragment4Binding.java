package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code fragment_4.xml}
 */
public final class Fragment4Binding implements ViewBinding {
  /**
   * Only the root is held; no child views are looked up, so bind reports no missing IDs.
   */
  private final LinearLayout rootView;

  private Fragment4Binding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of Fragment4Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new Fragment4Binding instance
   */
  public static Fragment4Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of Fragment4Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new Fragment4Binding instance
   */
  public static Fragment4Binding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so inflate returns the layout root, with parent giving only
    // layout params.
    View root = inflater.inflate(R.layout.fragment_4, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of Fragment4Binding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new Fragment4Binding instance
   */
  public static Fragment4Binding bind(View rootView) {
    // A non-null root that is not a LinearLayout still fails, at the cast below, with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new Fragment4Binding((LinearLayout) rootView);
  }
}
