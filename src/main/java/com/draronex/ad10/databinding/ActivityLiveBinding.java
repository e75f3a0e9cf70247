package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code activity_live.xml}
 */
public final class ActivityLiveBinding implements ViewBinding {
  /**
   * Only the root is held; bind looks up no child views and so never reports a missing ID.
   */
  private final ConstraintLayout rootView;

  private ActivityLiveBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ActivityLiveBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new ActivityLiveBinding instance
   */
  public static ActivityLiveBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ActivityLiveBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new ActivityLiveBinding instance
   */
  public static ActivityLiveBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is always false here so the layout root, not parent, comes back; parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_live, parent, false);
    // parent must be non-null when this flag is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of ActivityLiveBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new ActivityLiveBinding instance
   */
  public static ActivityLiveBinding bind(View rootView) {
    // A non-null root of any type other than ConstraintLayout fails the cast below with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityLiveBinding((ConstraintLayout) rootView);
  }
}
