/*
 * Binds the dialog_autumn layout, a RelativeLayout root holding an ImageView, ivCancel, and a
 * LottieAnimationView, lottieBg. inflate creates the view and passes it to bind. bind resolves
 * ivCancel and then lottieBg by id and throws naming the first absent one.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.hc.intelli_easy.R;

public final class DialogAutumnBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivCancel;

  /**
   * A view from the Lottie library. The layout must declare this class or a subclass at lottieBg,
   * since the lookup result is cast to it.
   */
  @NonNull
  public final LottieAnimationView lottieBg;

  /**
   * Private; instances come only from bind once both views are found.
   */
  private DialogAutumnBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivCancel,
      @NonNull LottieAnimationView lottieBg) {
    this.rootView = rootView;
    this.ivCancel = ivCancel;
    this.lottieBg = lottieBg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAutumnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAutumnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the dialog's root, not parent, is returned; parent only
    // supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_autumn, parent, false);
    // When true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAutumnBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's resource id.
    int id;
    missingId: {
      id = R.id.ivCancel;
      ImageView ivCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivCancel == null) {
        break missingId;
      }

      // Searched only if ivCancel was found; a view of another class at this id throws
      // ClassCastException instead of the missing-view error.
      id = R.id.lottieBg;
      LottieAnimationView lottieBg = ViewBindings.findChildViewById(rootView, id);
      if (lottieBg == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; this cast runs after both lookups succeed.
      return new DialogAutumnBinding((RelativeLayout) rootView, ivCancel, lottieBg);
    }
    // Resolves the failing id into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
