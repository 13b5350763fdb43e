/*
 * Gives typed access to the net_error_rl layout: a RelativeLayout root that holds an inner
 * LinearLayout and a reload text view. inflate builds the view unattached, optionally adds it to
 * the parent, and calls bind. bind looks up only llErrorInner and tvReload. rlError is taken to be
 * the root itself, so rlError and getRoot() return the same object.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class NetErrorRlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout llErrorInner;

  @NonNull
  public final RelativeLayout rlError;

  @NonNull
  public final TextView tvReload;

  private NetErrorRlBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout llErrorInner,
      @NonNull RelativeLayout rlError, @NonNull TextView tvReload) {
    this.rootView = rootView;
    this.llErrorInner = llErrorInner;
    this.rlError = rlError;
    this.tvReload = tvReload;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NetErrorRlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NetErrorRlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes inflate return the layout root, which bind needs, since that root
    // also serves as rlError.
    View root = inflater.inflate(R.layout.net_error_rl, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NetErrorRlBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // Only two ids are ever looked up, so a failure names either llErrorInner or tvReload.
    missingId: {
      id = R.id.llErrorInner;
      LinearLayout llErrorInner = ViewBindings.findChildViewById(rootView, id);
      if (llErrorInner == null) {
        break missingId;
      }

      // There is no lookup and no missing-id check here. The cast fails with ClassCastException if
      // the root is not a RelativeLayout.
      RelativeLayout rlError = (RelativeLayout) rootView;

      id = R.id.tvReload;
      TextView tvReload = ViewBindings.findChildViewById(rootView, id);
      if (tvReload == null) {
        break missingId;
      }

      // rootView and rlError are passed as the same view.
      return new NetErrorRlBinding((RelativeLayout) rootView, llErrorInner, rlError, tvReload);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
