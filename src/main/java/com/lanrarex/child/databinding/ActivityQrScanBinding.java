/*
 * Binds the QR-scan layout. inflate builds the view tree and hands its root to bind, which looks
 * up the two buttons, the frame view and the camera PreviewView by id and passes them with the
 * root to the private constructor. Every instance therefore holds non-null references to all four
 * children. A missing child aborts binding with a NullPointerException that names its resource.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanrarex.child.AppResources;

public final class ActivityQrScanBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnQrClose;

  @NonNull
  public final Button btnQrGallery;

  /**
   * Typed as plain View, so any view class under this id is accepted.
   */
  @NonNull
  public final View qrFrameBox;

  @NonNull
  public final PreviewView qrPreviewView;

  private ActivityQrScanBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnQrClose,
      @NonNull Button btnQrGallery, @NonNull View qrFrameBox, @NonNull PreviewView qrPreviewView) {
    this.rootView = rootView;
    this.btnQrClose = btnQrClose;
    this.btnQrGallery = btnQrGallery;
    this.qrFrameBox = qrFrameBox;
    this.qrPreviewView = qrPreviewView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call and is done by hand below. A true flag with a
    // null parent fails at addView.
    View root = inflater.inflate(AppResources.layout.activity_qr_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrScanBinding bind(@NonNull View rootView) {
    // Any missing view breaks out so its resource name can be reported.
    int id;
    // Checks run close button, gallery button, frame, then preview. If only btnQrGallery is
    // absent, id holds AppResources.id.btnQrGallery at the break, and that name goes into the
    // message.
    missingId: {
      id = AppResources.id.btnQrClose;
      Button btnQrClose = ViewBindings.findChildViewById(rootView, id);
      if (btnQrClose == null) {
        break missingId;
      }

      id = AppResources.id.btnQrGallery;
      Button btnQrGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnQrGallery == null) {
        break missingId;
      }

      id = AppResources.id.qrFrameBox;
      View qrFrameBox = ViewBindings.findChildViewById(rootView, id);
      if (qrFrameBox == null) {
        break missingId;
      }

      id = AppResources.id.qrPreviewView;
      // The expected class comes from the variable's type, so a view of another class under this
      // id fails with a ClassCastException instead of the missing-view message.
      PreviewView qrPreviewView = ViewBindings.findChildViewById(rootView, id);
      if (qrPreviewView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; otherwise this cast throws even though every child
      // was found.
      return new ActivityQrScanBinding((ConstraintLayout) rootView, btnQrClose, btnQrGallery,
          qrFrameBox, qrPreviewView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
