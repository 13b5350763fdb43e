/*
 * Binds the fragment_hardware layout, whose RelativeLayout root holds a device RecyclerView and an
 * empty-state CardView. The inflate overloads inflate the layout and pass its root to bind. bind
 * looks up both views by id and throws a NullPointerException naming the first one that is absent.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class FragmentHardwareBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView deviceRecyclerView;

  @NonNull
  public final CardView emptyState;

  private FragmentHardwareBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView deviceRecyclerView, @NonNull CardView emptyState) {
    this.rootView = rootView;
    this.deviceRecyclerView = deviceRecyclerView;
    this.emptyState = emptyState;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHardwareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHardwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. A true attachToParent adds the view afterwards
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_hardware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHardwareBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // deviceRecyclerView is checked first, so if both views are missing the message names
    // device_recycler_view. The ids use underscores while the fields are camel case.
    missingId: {
      id = R.id.device_recycler_view;
      RecyclerView deviceRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (deviceRecyclerView == null) {
        break missingId;
      }

      id = R.id.empty_state;
      CardView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      return new FragmentHardwareBinding((RelativeLayout) rootView, deviceRecyclerView, emptyState);
    }
    // Reached only by a break. id holds the resource that was not found, and it is turned into its
    // full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
