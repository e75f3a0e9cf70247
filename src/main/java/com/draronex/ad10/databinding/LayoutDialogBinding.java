package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code layout_dialog.xml}
 */
public final class LayoutDialogBinding implements ViewBinding {
  /**
   * The root and the layout field refer to the same LinearLayout object.
   */
  private final LinearLayout rootView;

  public final TextView btnClose;

  public final TextView btnUpdate;

  public final TextView labContent;

  public final LinearLayout layout;

  public final TextView textTitle;

  private LayoutDialogBinding(LinearLayout rootView, TextView btnClose, TextView btnUpdate,
      TextView labContent, LinearLayout layout, TextView textTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnUpdate = btnUpdate;
    this.labContent = labContent;
    this.layout = layout;
    this.textTitle = textTitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of LayoutDialogBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new LayoutDialogBinding instance
   */
  public static LayoutDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of LayoutDialogBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new LayoutDialogBinding instance
   */
  public static LayoutDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so bind receives the layout root; attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.layout_dialog, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of LayoutDialogBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new LayoutDialogBinding instance
   */
  public static LayoutDialogBinding bind(View rootView) {
    // id is set before each lookup, so after a break it names the first missing view in order
    // btn_close, btn_update, lab_content, text_title.
    int id;
    // Breaking out of this block skips the return and reaches the throw below.
    missingId: {
      id = R.id.btn_close;
      // Each lookup covers rootView and its descendants; a view with this ID but not a TextView
      // fails the cast instead of the null check.
      TextView btnClose = (TextView) rootView.findViewById(id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_update;
      TextView btnUpdate = (TextView) rootView.findViewById(id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.lab_content;
      TextView labContent = (TextView) rootView.findViewById(id);
      if (labContent == null) {
        break missingId;
      }

      // layout is the root itself rather than a lookup, so id is left unchanged and this step can
      // never break; a non-LinearLayout root throws ClassCastException here.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.text_title;
      TextView textTitle = (TextView) rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // rootView and layout are passed as the same object, so getRoot() and layout always agree.
      return new LayoutDialogBinding((LinearLayout) rootView, btnClose, btnUpdate, labContent,
          layout, textTitle);
    }
    // getResourceName turns the numeric ID into "package:type/name" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
