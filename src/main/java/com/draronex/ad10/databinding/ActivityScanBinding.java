package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.draronex.ad10.R;

/**
 * A view binding class for the layout file {@code activity_scan.xml}
 */
public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  private ActivityScanBinding(@NonNull RelativeLayout rootView,
      @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of ActivityScanBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @return A new ActivityScanBinding instance
   */
  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of ActivityScanBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @param attachToParent Whether to attach the inflated view to the parent
   * @return A new ActivityScanBinding instance
   */
  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so this returns the layout root; attaching is done separately
    // below and bind always sees that root.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    // A true flag with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the inflated view to a new instance of ActivityScanBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new ActivityScanBinding instance
   */
  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // id keeps the ID of the last lookup, so after a break it identifies the missing view.
    int id;
    // Breaking out skips the return; the code after the block throws.
    missingId: {
      id = R.id.zxing_barcode_scanner;
      // findViewById searches rootView and its descendants; a matching ID on a view of another
      // type fails this cast.
      DecoratedBarcodeView zxingBarcodeScanner = (DecoratedBarcodeView) rootView.findViewById(id);
      if (zxingBarcodeScanner == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout; anything else fails the cast even when the scanner view
      // was found.
      return new ActivityScanBinding((RelativeLayout) rootView, zxingBarcodeScanner);
    }
    // getResourceName turns the numeric ID into a readable "package:type/name" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
