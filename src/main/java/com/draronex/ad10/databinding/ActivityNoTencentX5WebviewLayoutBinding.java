package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.github.lzyzsd.jsbridge.BridgeNoX5WebView;
import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code activity_no_tencent_x5_webview_layout.xml}
 */
public final class ActivityNoTencentX5WebviewLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BridgeNoX5WebView myWebView;

  private ActivityNoTencentX5WebviewLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull BridgeNoX5WebView myWebView) {
    this.rootView = rootView;
    this.myWebView = myWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ActivityNoTencentX5WebviewLayoutBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new ActivityNoTencentX5WebviewLayoutBinding instance
   */
  @NonNull
  public static ActivityNoTencentX5WebviewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ActivityNoTencentX5WebviewLayoutBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new ActivityNoTencentX5WebviewLayoutBinding instance
   */
  @NonNull
  public static ActivityNoTencentX5WebviewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the return value as the layout root; attaching happens
    // separately below so bind always receives that root.
    View root = inflater.inflate(R.layout.activity_no_tencent_x5_webview_layout, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of ActivityNoTencentX5WebviewLayoutBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new ActivityNoTencentX5WebviewLayoutBinding instance
   */
  @NonNull
  public static ActivityNoTencentX5WebviewLayoutBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so when a lookup fails it still holds that view's ID for
    // the message.
    int id;
    // Breaking out of this block skips the return and falls through to the throw.
    missingId: {
      id = R.id.myWebView;
      // The lookup covers rootView and its descendants; a view with this ID but another type fails
      // the cast with ClassCastException.
      BridgeNoX5WebView myWebView = (BridgeNoX5WebView) rootView.findViewById(id);
      if (myWebView == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout; anything else fails this cast even when the web view
      // was found.
      return new ActivityNoTencentX5WebviewLayoutBinding((ConstraintLayout) rootView, myWebView);
    }
    // getResourceName converts the numeric ID into a readable "package:type/name" for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
