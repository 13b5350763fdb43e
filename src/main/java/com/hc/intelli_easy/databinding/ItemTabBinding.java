/*
 * Gives typed access to the item_tab layout: a tab icon image and a tab name text under a
 * LinearLayout root. inflate creates the view unattached, optionally adds it to the parent, and
 * passes it to bind. bind checks tabIconIv before tabNameTv and throws a NullPointerException
 * naming the first one missing.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class ItemTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView tabIconIv;

  @NonNull
  public final TextView tabNameTv;

  private ItemTabBinding(@NonNull LinearLayout rootView, @NonNull ImageView tabIconIv,
      @NonNull TextView tabNameTv) {
    this.rootView = rootView;
    this.tabIconIv = tabIconIv;
    this.tabNameTv = tabNameTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating unattached makes inflate return the item_tab root itself, which is the view bind
    // expects.
    View root = inflater.inflate(R.layout.item_tab, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // A break leaves id on the failed lookup. For example, if only tabNameTv is missing, id is
    // R.id.tabNameTv when the error is built.
    missingId: {
      id = R.id.tabIconIv;
      ImageView tabIconIv = ViewBindings.findChildViewById(rootView, id);
      if (tabIconIv == null) {
        break missingId;
      }

      id = R.id.tabNameTv;
      TextView tabNameTv = ViewBindings.findChildViewById(rootView, id);
      if (tabNameTv == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout.
      return new ItemTabBinding((LinearLayout) rootView, tabIconIv, tabNameTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
