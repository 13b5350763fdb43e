/*
 * Holds typed references to the views of the dialog_offline_update layout, so callers reach them
 * without repeated lookups. An instance comes from inflate, which inflates the layout and hands
 * its root to bind, or from bind called directly on a root that is already inflated. bind looks up
 * the eleven required child views in a fixed order. When every one is found, it passes them with
 * the root to the private constructor. The first view not found ends the lookup with an exception
 * naming its resource. The fields are final, so an instance keeps referring to the views it was
 * bound with.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class DialogOfflineUpdateBinding implements ViewBinding {
  /**
   * Root of the inflated layout, exposed only through getRoot; bind casts the root to
   * RelativeLayout, so a root of any other type fails there.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button offlineBtnUpdate;

  @NonNull
  public final ImageView offlineIvCancel;

  @NonNull
  public final ImageView offlineIvNewIcon;

  @NonNull
  public final ProgressBar offlineProgressBar;

  @NonNull
  public final RelativeLayout offlineRlProgress;

  @NonNull
  public final RelativeLayout offlineRlTitle;

  @NonNull
  public final RelativeLayout offlineTopContentRl;

  @NonNull
  public final TextView offlineTvContent;

  @NonNull
  public final TextView offlineTvProgress;

  @NonNull
  public final TextView offlineTvTitle;

  @NonNull
  public final ScrollView offlineUpdateScroll;

  /**
   * Private, so instances come only from bind, which has already checked each view argument for
   * null.
   */
  private DialogOfflineUpdateBinding(@NonNull RelativeLayout rootView,
      @NonNull Button offlineBtnUpdate, @NonNull ImageView offlineIvCancel,
      @NonNull ImageView offlineIvNewIcon, @NonNull ProgressBar offlineProgressBar,
      @NonNull RelativeLayout offlineRlProgress, @NonNull RelativeLayout offlineRlTitle,
      @NonNull RelativeLayout offlineTopContentRl, @NonNull TextView offlineTvContent,
      @NonNull TextView offlineTvProgress, @NonNull TextView offlineTvTitle,
      @NonNull ScrollView offlineUpdateScroll) {
    this.rootView = rootView;
    this.offlineBtnUpdate = offlineBtnUpdate;
    this.offlineIvCancel = offlineIvCancel;
    this.offlineIvNewIcon = offlineIvNewIcon;
    this.offlineProgressBar = offlineProgressBar;
    this.offlineRlProgress = offlineRlProgress;
    this.offlineRlTitle = offlineRlTitle;
    this.offlineTopContentRl = offlineTopContentRl;
    this.offlineTvContent = offlineTvContent;
    this.offlineTvProgress = offlineTvProgress;
    this.offlineTvTitle = offlineTvTitle;
    this.offlineUpdateScroll = offlineUpdateScroll;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOfflineUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOfflineUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only so the root's layout parameters are generated from
    // it. Attaching is always left false here and done by hand below, so passing attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_offline_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOfflineUpdateBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the view
    // that was not found.
    int id;
    missingId: {
      // Each step stores the id before the lookup. If offline_btnUpdate is present and
      // offline_ivCancel is absent, the break leaves id equal to R.id.offline_ivCancel, and that
      // is the name reported.
      id = R.id.offline_btnUpdate;
      Button offlineBtnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (offlineBtnUpdate == null) {
        break missingId;
      }

      id = R.id.offline_ivCancel;
      ImageView offlineIvCancel = ViewBindings.findChildViewById(rootView, id);
      if (offlineIvCancel == null) {
        break missingId;
      }

      id = R.id.offline_ivNewIcon;
      ImageView offlineIvNewIcon = ViewBindings.findChildViewById(rootView, id);
      if (offlineIvNewIcon == null) {
        break missingId;
      }

      id = R.id.offline_progressBar;
      ProgressBar offlineProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (offlineProgressBar == null) {
        break missingId;
      }

      id = R.id.offline_rlProgress;
      RelativeLayout offlineRlProgress = ViewBindings.findChildViewById(rootView, id);
      if (offlineRlProgress == null) {
        break missingId;
      }

      id = R.id.offline_rlTitle;
      RelativeLayout offlineRlTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineRlTitle == null) {
        break missingId;
      }

      id = R.id.offline_topContentRl;
      RelativeLayout offlineTopContentRl = ViewBindings.findChildViewById(rootView, id);
      if (offlineTopContentRl == null) {
        break missingId;
      }

      id = R.id.offline_tvContent;
      TextView offlineTvContent = ViewBindings.findChildViewById(rootView, id);
      if (offlineTvContent == null) {
        break missingId;
      }

      id = R.id.offline_tvProgress;
      TextView offlineTvProgress = ViewBindings.findChildViewById(rootView, id);
      if (offlineTvProgress == null) {
        break missingId;
      }

      id = R.id.offline_tvTitle;
      TextView offlineTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (offlineTvTitle == null) {
        break missingId;
      }

      id = R.id.offline_updateScroll;
      ScrollView offlineUpdateScroll = ViewBindings.findChildViewById(rootView, id);
      if (offlineUpdateScroll == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; the cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new DialogOfflineUpdateBinding((RelativeLayout) rootView, offlineBtnUpdate,
          offlineIvCancel, offlineIvNewIcon, offlineProgressBar, offlineRlProgress, offlineRlTitle,
          offlineTopContentRl, offlineTvContent, offlineTvProgress, offlineTvTitle,
          offlineUpdateScroll);
    }
    // Turns the numeric id into its resource name for the message. Only the first missing view in
    // lookup order is reported, even when later ones are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
