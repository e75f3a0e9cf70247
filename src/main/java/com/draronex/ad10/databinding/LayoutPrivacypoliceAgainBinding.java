/*
 * Binds the layout_privacypolice_again layout, whose views have the same four IDs as the other
 * privacy layout: btn_cancel, btn_ok, lab_content and lab_title. inflate and bind share one path,
 * so the checks in bind apply whether the tree is new or was inflated elsewhere.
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

public final class LayoutPrivacypoliceAgainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnOk;

  @NonNull
  public final TextView labContent;

  @NonNull
  public final TextView labTitle;

  /**
   * Only bind calls this, and only after all four views are non-null.
   */
  private LayoutPrivacypoliceAgainBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnOk, @NonNull TextView labContent,
      @NonNull TextView labTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.labContent = labContent;
    this.labTitle = labTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPrivacypoliceAgainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPrivacypoliceAgainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets the root get matching layout params. It is then
    // added manually only when attachToParent is true, so the same tree is never added twice.
    View root = inflater.inflate(R.layout.layout_privacypolice_again, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPrivacypoliceAgainBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order cancel, ok, content, title. The first ID whose findViewById returns
    // null is left in id, and control jumps past the return to the throw.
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

      id = R.id.lab_title;
      TextView labTitle = (TextView) rootView.findViewById(id);
      if (labTitle == null) {
        break missingId;
      }

      // The cast fixes the root type. A tree rooted in anything but LinearLayout throws
      // ClassCastException here.
      return new LayoutPrivacypoliceAgainBinding((LinearLayout) rootView, btnCancel, btnOk,
          labContent, labTitle);
    }
    // Reaching this line means a required view was absent. The resource name of id makes the
    // NullPointerException message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
