package com.draronex.ad10.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.journeyapps.barcodescanner.BarcodeView;
import com.draronex.ad10.R;
import com.draronex.view.CustomViewfinderView;

/**
 * A view binding class for the layout file {@code custom_barcode_scanner.xml}
 */
public final class CustomBarcodeScannerBinding implements ViewBinding {
  /**
   * The root is typed as plain View because it is the parent passed in, not a view created from
   * the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final BarcodeView zxingBarcodeSurface;

  @NonNull
  public final TextView zxingStatusView;

  @NonNull
  public final CustomViewfinderView zxingViewfinderView;

  private CustomBarcodeScannerBinding(@NonNull View rootView,
      @NonNull BarcodeView zxingBarcodeSurface, @NonNull TextView zxingStatusView,
      @NonNull CustomViewfinderView zxingViewfinderView) {
    this.rootView = rootView;
    this.zxingBarcodeSurface = zxingBarcodeSurface;
    this.zxingStatusView = zxingStatusView;
    this.zxingViewfinderView = zxingViewfinderView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of CustomBarcodeScannerBinding from a LayoutInflater.
   *
   * @param inflater The LayoutInflater used to inflate views
   * @param parent The parent ViewGroup to attach the inflated view to
   * @return A new CustomBarcodeScannerBinding instance
   */
  @NonNull
  @SuppressWarnings("ConstantConditions")
  public static CustomBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is checked even though it is annotated non-null, because the layout is inflated
    // straight into it and there is no standalone root to return.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a parent and no attach flag, inflate adds the layout's views to parent; bind then runs
    // on parent, which becomes getRoot().
    inflater.inflate(R.layout.custom_barcode_scanner, parent);
    // Lookups below search all of parent, so a view of parent with the same ID found earlier would
    // be bound instead.
    return bind(parent);
  }

  /**
   * Binds the inflated view to a new instance of CustomBarcodeScannerBinding.
   *
   * @param rootView The root view of the inflated layout
   * @return A new CustomBarcodeScannerBinding instance
   */
  @NonNull
  public static CustomBarcodeScannerBinding bind(@NonNull View rootView) {
    // No explicit null check here: a null rootView throws NullPointerException at the first
    // findViewById.
    int id;
    // Any missing view breaks out to the throw; id then holds that view's ID.
    missingId: {
      id = R.id.zxing_barcode_surface;
      BarcodeView zxingBarcodeSurface = (BarcodeView) rootView.findViewById(id);
      if (zxingBarcodeSurface == null) {
        break missingId;
      }

      id = R.id.zxing_status_view;
      TextView zxingStatusView = (TextView) rootView.findViewById(id);
      if (zxingStatusView == null) {
        break missingId;
      }

      id = R.id.zxing_viewfinder_view;
      // A view with this ID that is not a CustomViewfinderView fails the cast with
      // ClassCastException.
      CustomViewfinderView zxingViewfinderView = (CustomViewfinderView) rootView.findViewById(id);
      if (zxingViewfinderView == null) {
        break missingId;
      }

      return new CustomBarcodeScannerBinding(rootView, zxingBarcodeSurface, zxingStatusView,
          zxingViewfinderView);
    }
    // getResourceName turns the numeric ID into "package:type/name" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
