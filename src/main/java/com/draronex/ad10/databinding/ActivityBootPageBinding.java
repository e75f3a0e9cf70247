package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code activity_boot_page.xml}
 */
public final class ActivityBootPageBinding implements ViewBinding {
  /**
   * Only the root is held; no child views are looked up, so binding cannot fail on a missing ID.
   */
  private final ConstraintLayout rootView;

  private ActivityBootPageBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ActivityBootPageBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new ActivityBootPageBinding instance
   */
  public static ActivityBootPageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ActivityBootPageBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new ActivityBootPageBinding instance
   */
  public static ActivityBootPageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is always false here so parent only supplies layout params; passing true
    // would make inflate return parent instead of the layout root.
    View root = inflater.inflate(R.layout.activity_boot_page, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of ActivityBootPageBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new ActivityBootPageBinding instance
   */
  public static ActivityBootPageBinding bind(View rootView) {
    // A non-null root that is not a ConstraintLayout fails the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityBootPageBinding((ConstraintLayout) rootView);
  }
}
