/*
 * Binds the s_mydialog layout, which has a single required TextView, id_tv_loadingmsg, inside a
 * LinearLayout root. inflate builds the tree and then calls bind, which checks that the TextView
 * exists before returning the binding.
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

public final class SMydialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView idTvLoadingmsg;

  private SMydialogBinding(@NonNull LinearLayout rootView, @NonNull TextView idTvLoadingmsg) {
    this.rootView = rootView;
    this.idTvLoadingmsg = idTvLoadingmsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SMydialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SMydialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Adding the view happens below, and only when asked.
    View root = inflater.inflate(R.layout.s_mydialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SMydialogBinding bind(@NonNull View rootView) {
    int id;
    // With one lookup, breaking out of this block always means id_tv_loadingmsg is missing.
    missingId: {
      id = R.id.id_tv_loadingmsg;
      TextView idTvLoadingmsg = (TextView) rootView.findViewById(id);
      if (idTvLoadingmsg == null) {
        break missingId;
      }

      return new SMydialogBinding((LinearLayout) rootView, idTvLoadingmsg);
    }
    // Reports the missing view by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
