/*
 * Binds the item_agent_tab layout, a RelativeLayout root with a selection container, two images
 * and a label. The inflate overloads inflate the layout and pass the root to bind. bind looks up
 * the four views in order (rlSelected, starIcon, tabIndicator, textJing) and returns a binding
 * only if all of them exist. Otherwise a NullPointerException names the first id not found.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class ItemAgentTabBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout rlSelected;

  @NonNull
  public final ImageView starIcon;

  @NonNull
  public final ImageView tabIndicator;

  @NonNull
  public final TextView textJing;

  private ItemAgentTabBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout rlSelected,
      @NonNull ImageView starIcon, @NonNull ImageView tabIndicator, @NonNull TextView textJing) {
    this.rootView = rootView;
    this.rlSelected = rlSelected;
    this.starIcon = starIcon;
    this.tabIndicator = tabIndicator;
    this.textJing = textJing;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAgentTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAgentTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root layout params from the parent without
    // adding it. addView then adds it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_agent_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAgentTabBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The order of lookups decides what is reported: if starIcon and textJing are both missing, id
    // holds starIcon when the block is left.
    missingId: {
      id = R.id.rlSelected;
      RelativeLayout rlSelected = ViewBindings.findChildViewById(rootView, id);
      if (rlSelected == null) {
        break missingId;
      }

      id = R.id.starIcon;
      ImageView starIcon = ViewBindings.findChildViewById(rootView, id);
      if (starIcon == null) {
        break missingId;
      }

      id = R.id.tabIndicator;
      ImageView tabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tabIndicator == null) {
        break missingId;
      }

      id = R.id.textJing;
      TextView textJing = ViewBindings.findChildViewById(rootView, id);
      if (textJing == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. The root must be a RelativeLayout for the
      // cast to succeed.
      return new ItemAgentTabBinding((RelativeLayout) rootView, rlSelected, starIcon, tabIndicator,
          textJing);
    }
    // id still holds the lookup that broke out, and it is named in full in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
