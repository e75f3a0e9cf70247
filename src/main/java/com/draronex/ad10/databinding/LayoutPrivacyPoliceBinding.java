/*
 * Holds the four TextViews of the layout_privacy_police layout: two buttons, a title and a content
 * label. inflate creates the view tree and delegates to bind. bind resolves each required ID under
 * the given root and builds the binding only when all four are found.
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

public final class LayoutPrivacyPoliceBinding implements ViewBinding {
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
   * Reachable only from bind, after every view has been found non-null.
   */
  private LayoutPrivacyPoliceBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnOk, @NonNull TextView labContent, @NonNull TextView labTitle) {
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
  public static LayoutPrivacyPoliceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPrivacyPoliceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still uses the parent for layout params. Adding the view
    // is done explicitly, and only on request.
    View root = inflater.inflate(R.layout.layout_privacy_police, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPrivacyPoliceBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last ID looked up. A failed lookup breaks out with it set, so the
    // message after the block names exactly the first missing view.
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

      // Casting the root to LinearLayout requires the layout's top element to be a LinearLayout.
      // Otherwise ClassCastException is thrown.
      return new LayoutPrivacyPoliceBinding((LinearLayout) rootView, btnCancel, btnOk, labContent,
          labTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
