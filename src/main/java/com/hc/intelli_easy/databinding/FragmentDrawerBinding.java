/*
 * Holds typed references to the twelve views of the fragment_drawer layout and builds them in one
 * pass. Either inflate overload inflates the layout, adds it to a parent if asked, and hands the
 * root to bind. bind looks up every view by id and returns a binding only when all twelve are
 * found. The first id with no matching child ends the search and is reported by resource name in a
 * NullPointerException. Every field is final, so a binding keeps the views it was built with, and
 * the root must be a RelativeLayout because bind casts it.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class FragmentDrawerBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot. It is kept private so callers reach it only
   * through that method.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrowIcon;

  @NonNull
  public final RelativeLayout batchDeleteBar;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final RecyclerView chatRecyclerView;

  @NonNull
  public final TextView deleteButton;

  @NonNull
  public final LinearLayout drawerLayoutTitle;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ImageView materialIcon;

  @NonNull
  public final TextView materialTv;

  @NonNull
  public final LinearLayout newChatBtn;

  @NonNull
  public final RelativeLayout personalMaterialLayout;

  @NonNull
  public final ImageView topIconIv;

  /**
   * Private so that instances come only from bind, which has already checked that each argument is
   * non-null.
   */
  private FragmentDrawerBinding(@NonNull RelativeLayout rootView, @NonNull ImageView arrowIcon,
      @NonNull RelativeLayout batchDeleteBar, @NonNull TextView cancelButton,
      @NonNull RecyclerView chatRecyclerView, @NonNull TextView deleteButton,
      @NonNull LinearLayout drawerLayoutTitle, @NonNull LinearLayout emptyView,
      @NonNull ImageView materialIcon, @NonNull TextView materialTv,
      @NonNull LinearLayout newChatBtn, @NonNull RelativeLayout personalMaterialLayout,
      @NonNull ImageView topIconIv) {
    this.rootView = rootView;
    this.arrowIcon = arrowIcon;
    this.batchDeleteBar = batchDeleteBar;
    this.cancelButton = cancelButton;
    this.chatRecyclerView = chatRecyclerView;
    this.deleteButton = deleteButton;
    this.drawerLayoutTitle = drawerLayoutTitle;
    this.emptyView = emptyView;
    this.materialIcon = materialIcon;
    this.materialTv = materialTv;
    this.newChatBtn = newChatBtn;
    this.personalMaterialLayout = personalMaterialLayout;
    this.topIconIv = topIconIv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed while attach is always false, so the inflater can build layout params
    // from the parent. Attaching is then done by addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Breaking out of this labelled block skips the return and falls through to the exception,
    // with id still holding the failed lookup. Lookups run in field order, so when several views
    // are missing only the first is named; for example, if arrowIcon was found and batchDeleteBar
    // was not, the message names batchDeleteBar.
    missingId: {
      id = R.id.arrowIcon;
      ImageView arrowIcon = ViewBindings.findChildViewById(rootView, id);
      if (arrowIcon == null) {
        break missingId;
      }

      id = R.id.batchDeleteBar;
      RelativeLayout batchDeleteBar = ViewBindings.findChildViewById(rootView, id);
      if (batchDeleteBar == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.chatRecyclerView;
      RecyclerView chatRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (chatRecyclerView == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      TextView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.drawerLayoutTitle;
      LinearLayout drawerLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayoutTitle == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.materialIcon;
      ImageView materialIcon = ViewBindings.findChildViewById(rootView, id);
      if (materialIcon == null) {
        break missingId;
      }

      id = R.id.materialTv;
      TextView materialTv = ViewBindings.findChildViewById(rootView, id);
      if (materialTv == null) {
        break missingId;
      }

      id = R.id.newChatBtn;
      LinearLayout newChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (newChatBtn == null) {
        break missingId;
      }

      id = R.id.personalMaterialLayout;
      RelativeLayout personalMaterialLayout = ViewBindings.findChildViewById(rootView, id);
      if (personalMaterialLayout == null) {
        break missingId;
      }

      id = R.id.topIconIv;
      ImageView topIconIv = ViewBindings.findChildViewById(rootView, id);
      if (topIconIv == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The cast throws ClassCastException if the
      // layout root is not a RelativeLayout.
      return new FragmentDrawerBinding((RelativeLayout) rootView, arrowIcon, batchDeleteBar,
          cancelButton, chatRecyclerView, deleteButton, drawerLayoutTitle, emptyView, materialIcon,
          materialTv, newChatBtn, personalMaterialLayout, topIconIv);
    }
    // getResourceName yields the package-qualified name, such as
    // com.hc.intelli_easy:id/cancelButton, so the message identifies the view rather than a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
