/*
 * Gives typed access to the push_open_activity layout, whose LinearLayout root is the only bound
 * view. pushRouterLayout and the root are therefore the same object. bind does no id lookups and
 * cannot report a missing view. It checks only that the root is not null.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.hc.intelli_easy.R;

public final class PushOpenActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pushRouterLayout;

  private PushOpenActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout pushRouterLayout) {
    this.rootView = rootView;
    this.pushRouterLayout = pushRouterLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PushOpenActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushOpenActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout root, which bind uses directly as pushRouterLayout.
    View root = inflater.inflate(R.layout.push_open_activity, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PushOpenActivityBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else would fail fast on a null root, so it is rejected here
    // by name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException unless the root is a LinearLayout.
    LinearLayout pushRouterLayout = (LinearLayout) rootView;

    return new PushOpenActivityBinding((LinearLayout) rootView, pushRouterLayout);
  }
}
