package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code fragment_3.xml}
 */
public final class Fragment3Binding implements ViewBinding {
  /**
   * Only the root is stored; bind does no child lookups and fails only on a null or
   * non-LinearLayout root.
   */
  private final LinearLayout rootView;

  private Fragment3Binding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of Fragment3Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new Fragment3Binding instance
   */
  public static Fragment3Binding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of Fragment3Binding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new Fragment3Binding instance
   */
  public static Fragment3Binding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching keeps the return value as the layout root; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.fragment_3, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of Fragment3Binding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new Fragment3Binding instance
   */
  public static Fragment3Binding bind(View rootView) {
    // A wrongly typed but non-null root gets past this check and fails the cast with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new Fragment3Binding((LinearLayout) rootView);
  }
}
