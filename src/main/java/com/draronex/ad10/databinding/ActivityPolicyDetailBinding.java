package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code activity_policy_detail.xml}
 */
public final class ActivityPolicyDetailBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final WebView idWeb;

  public final ImageView ivBack;

  public final TextView labTitle;

  private ActivityPolicyDetailBinding(ConstraintLayout rootView, WebView idWeb, ImageView ivBack,
      TextView labTitle) {
    this.rootView = rootView;
    this.idWeb = idWeb;
    this.ivBack = ivBack;
    this.labTitle = labTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ActivityPolicyDetailBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new ActivityPolicyDetailBinding instance
   */
  public static ActivityPolicyDetailBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ActivityPolicyDetailBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new ActivityPolicyDetailBinding instance
   */
  public static ActivityPolicyDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so the layout root is returned; attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_policy_detail, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of ActivityPolicyDetailBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new ActivityPolicyDetailBinding instance
   */
  public static ActivityPolicyDetailBinding bind(View rootView) {
    // id tracks the most recent lookup, so the exception names the first missing view in lookup
    // order.
    int id;
    // Lookups run in order id_web, iv_back, lab_title; when several are missing only the first is
    // reported.
    missingId: {
      id = R.id.id_web;
      // A view found with this ID but of another type fails the cast with ClassCastException
      // rather than reaching the null check.
      WebView idWeb = (WebView) rootView.findViewById(id);
      if (idWeb == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = (ImageView) rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.lab_title;
      TextView labTitle = (TextView) rootView.findViewById(id);
      if (labTitle == null) {
        break missingId;
      }

      // All three views are non-null here; rootView must also be a ConstraintLayout or this cast
      // fails.
      return new ActivityPolicyDetailBinding((ConstraintLayout) rootView, idWeb, ivBack, labTitle);
    }
    // The numeric ID is turned into "package:type/name" so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
