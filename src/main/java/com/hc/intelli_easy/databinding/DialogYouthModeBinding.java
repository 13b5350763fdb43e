/*
 * Binds the dialog_youth_mode layout, whose root is a LinearLayout, to three TextView fields.
 * inflate creates the layout and passes its root to bind. bind resolves btnConfirm, tvMessage and
 * tvTitle in that order and fails on the first one it cannot find.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class DialogYouthModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind, once all three views have been found.
   */
  private DialogYouthModeBinding(@NonNull LinearLayout rootView, @NonNull TextView btnConfirm,
      @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogYouthModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogYouthModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; the explicit addView attaches, so a null parent
    // with attachToParent true fails there.
    View root = inflater.inflate(R.layout.dialog_youth_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogYouthModeBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so its last value names the failed lookup.
    int id;
    missingId: {
      // With btnConfirm present but tvMessage missing, id ends as R.id.tvMessage and the exception
      // reports that name.
      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Unlike the dialog layouts bound as RelativeLayout, this root is cast to LinearLayout, so a
      // root of another type throws here.
      return new DialogYouthModeBinding((LinearLayout) rootView, btnConfirm, tvMessage, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
