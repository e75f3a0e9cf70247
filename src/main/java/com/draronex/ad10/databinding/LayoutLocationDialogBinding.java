/*
 * Wraps the views of the layout_location_dialog layout. inflate loads that layout and passes its
 * root to bind. bind looks up six TextViews by ID and keeps them in public final fields beside the
 * root. Both ways in end in the same lookup, so a layout that lacks any of the six IDs fails the
 * same way.
 */
package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.draronex.ad10.R;

public final class LayoutLocationDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnOk;

  @NonNull
  public final TextView labContent;

  @NonNull
  public final TextView labContentBottom;

  @NonNull
  public final TextView labContentLink;

  @NonNull
  public final TextView labTitle;

  /**
   * Private, so an instance can only come from bind, which has already checked that each of the
   * six views exists.
   */
  private LayoutLocationDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnOk, @NonNull TextView labContent, @NonNull TextView labContentBottom,
      @NonNull TextView labContentLink, @NonNull TextView labTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.labContent = labContent;
    this.labContentBottom = labContentBottom;
    this.labContentLink = labContentLink;
    this.labTitle = labTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLocationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLocationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root. Attachment is
    // always left to the next lines, so the tree is added to the parent only when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.layout_location_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLocationDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each ID is stored in id before its view is checked. The first null view breaks out of this
    // block with id still naming that view. For example, if btn_ok and lab_title are both absent,
    // only btn_ok is reported, because lookups run in field order.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = (TextView) rootView.findViewById(id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      TextView btnOk = (TextView) rootView.findViewById(id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.lab_content;
      TextView labContent = (TextView) rootView.findViewById(id);
      if (labContent == null) {
        break missingId;
      }

      id = R.id.lab_content_bottom;
      TextView labContentBottom = (TextView) rootView.findViewById(id);
      if (labContentBottom == null) {
        break missingId;
      }

      id = R.id.lab_content_link;
      TextView labContentLink = (TextView) rootView.findViewById(id);
      if (labContentLink == null) {
        break missingId;
      }

      id = R.id.lab_title;
      TextView labTitle = (TextView) rootView.findViewById(id);
      if (labTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a tree whose root is any other view type
      // throws ClassCastException.
      return new LayoutLocationDialogBinding((LinearLayout) rootView, btnCancel, btnOk, labContent,
          labContentBottom, labContentLink, labTitle);
    }
    // Turns the numeric ID into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
