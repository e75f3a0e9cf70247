package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code activity_capture.xml}
 */
public final class ActivityCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DecoratedBarcodeView dbvCustom;

  private ActivityCaptureBinding(@NonNull LinearLayout rootView,
      @NonNull DecoratedBarcodeView dbvCustom) {
    this.rootView = rootView;
    this.dbvCustom = dbvCustom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ActivityCaptureBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new ActivityCaptureBinding instance
   */
  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ActivityCaptureBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new ActivityCaptureBinding instance
   */
  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the layout root and parent only shapes its
    // layout params.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of ActivityCaptureBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new ActivityCaptureBinding instance
   */
  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    // id always holds the ID of the most recent lookup, so after a break it names the view that
    // was missing.
    int id;
    // Any missing view breaks out to the throw below; the return is reached only when every lookup
    // succeeded.
    missingId: {
      id = R.id.dbv_custom;
      // findViewById checks rootView itself and then its descendants, returning the first match.
      DecoratedBarcodeView dbvCustom = (DecoratedBarcodeView) rootView.findViewById(id);
      if (dbvCustom == null) {
        break missingId;
      }

      return new ActivityCaptureBinding((LinearLayout) rootView, dbvCustom);
    }
    // getResourceName turns the numeric ID into a "package:type/name" string for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
