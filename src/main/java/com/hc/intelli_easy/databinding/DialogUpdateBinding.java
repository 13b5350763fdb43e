/*
 * Binds the dialog_update layout to eleven typed, final view fields. inflate creates the layout
 * and passes its root to bind. bind finds each required child in order, builds the instance once
 * all are present, and otherwise throws a NullPointerException naming the first absent id. getRoot
 * returns the RelativeLayout root the instance was built from.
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

public final class DialogUpdateBinding implements ViewBinding {
  /**
   * Kept private and reachable only through getRoot; it is the same view object that was passed to
   * bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final ImageView ivCancel;

  @NonNull
  public final ImageView ivNewIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout rlProgress;

  @NonNull
  public final RelativeLayout rlTitle;

  @NonNull
  public final RelativeLayout topContentRl;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ScrollView updateScroll;

  /**
   * Only bind calls this, after confirming that each child view exists.
   */
  private DialogUpdateBinding(@NonNull RelativeLayout rootView, @NonNull Button btnUpdate,
      @NonNull ImageView ivCancel, @NonNull ImageView ivNewIcon, @NonNull ProgressBar progressBar,
      @NonNull RelativeLayout rlProgress, @NonNull RelativeLayout rlTitle,
      @NonNull RelativeLayout topContentRl, @NonNull TextView tvContent,
      @NonNull TextView tvProgress, @NonNull TextView tvTitle, @NonNull ScrollView updateScroll) {
    this.rootView = rootView;
    this.btnUpdate = btnUpdate;
    this.ivCancel = ivCancel;
    this.ivNewIcon = ivNewIcon;
    this.progressBar = progressBar;
    this.rlProgress = rlProgress;
    this.rlTitle = rlTitle;
    this.topContentRl = topContentRl;
    this.tvContent = tvContent;
    this.tvProgress = tvProgress;
    this.tvTitle = tvTitle;
    this.updateScroll = updateScroll;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached with no parent; the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. Passing the parent only supplies layout parameters,
    // and the explicit addView below does the attaching, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so when the block is left early it names the lookup that
    // failed.
    int id;
    missingId: {
      // Lookups run in this order. If btnUpdate is found but ivCancel is not, the break leaves id
      // as R.id.ivCancel and the exception reports that resource.
      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.ivCancel;
      ImageView ivCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivCancel == null) {
        break missingId;
      }

      id = R.id.ivNewIcon;
      ImageView ivNewIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivNewIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rlProgress;
      RelativeLayout rlProgress = ViewBindings.findChildViewById(rootView, id);
      if (rlProgress == null) {
        break missingId;
      }

      id = R.id.rlTitle;
      RelativeLayout rlTitle = ViewBindings.findChildViewById(rootView, id);
      if (rlTitle == null) {
        break missingId;
      }

      id = R.id.topContentRl;
      RelativeLayout topContentRl = ViewBindings.findChildViewById(rootView, id);
      if (topContentRl == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.updateScroll;
      ScrollView updateScroll = ViewBindings.findChildViewById(rootView, id);
      if (updateScroll == null) {
        break missingId;
      }

      // Only reached when none of the eleven lookups broke out; a root that is not a
      // RelativeLayout makes this cast fail.
      return new DialogUpdateBinding((RelativeLayout) rootView, btnUpdate, ivCancel, ivNewIcon,
          progressBar, rlProgress, rlTitle, topContentRl, tvContent, tvProgress, tvTitle,
          updateScroll);
    }
    // Resolves the id to its resource name so the exception text identifies the layout entry
    // rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
