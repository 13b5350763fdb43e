/*
 * Wraps the share_img_layout view tree, exposing its root RelativeLayout and seven child views as
 * final fields so callers reach them without their own lookups. Callers get an instance from
 * either inflate overload, which inflates the layout and passes the result to bind, or by calling
 * bind on a tree they inflated themselves. bind resolves every child by id before the private
 * constructor runs, so a returned binding holds no null field. A layout lacking one of the ids
 * fails with a NullPointerException naming that id instead.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class ShareImgLayoutBinding implements ViewBinding {
  /**
   * Top-level view, returned by getRoot. bind casts it to RelativeLayout, so a layout whose top
   * element is another type fails there with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView ivCancel;

  @NonNull
  public final LinearLayout shareBottomView;

  @NonNull
  public final LinearLayout shareImgCircle;

  @NonNull
  public final ImageView shareImgIv;

  @NonNull
  public final LinearLayout shareImgSave;

  @NonNull
  public final LinearLayout shareImgWx;

  private ShareImgLayoutBinding(@NonNull RelativeLayout rootView, @NonNull CardView cardView,
      @NonNull ImageView ivCancel, @NonNull LinearLayout shareBottomView,
      @NonNull LinearLayout shareImgCircle, @NonNull ImageView shareImgIv,
      @NonNull LinearLayout shareImgSave, @NonNull LinearLayout shareImgWx) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.ivCancel = ivCancel;
    this.shareBottomView = shareBottomView;
    this.shareImgCircle = shareImgCircle;
    this.shareImgIv = shareImgIv;
    this.shareImgSave = shareImgSave;
    this.shareImgWx = shareImgWx;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareImgLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, the inflater has no container to build layout params for the root, so
    // the root element's layout attributes are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareImgLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater builds layout params matching its type. attachToRoot
    // stays false so the root view itself is returned, and attaching is done by hand below.
    // attachToParent true with a null parent ends in a NullPointerException at addView.
    View root = inflater.inflate(R.layout.share_img_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so if an id is missing the view is already in the parent when
    // the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ShareImgLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      // Ids are checked in field order and only the first missing one is reported. With both
      // share_bottom_view and share_img_wx absent, the message names share_bottom_view.
      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.ivCancel;
      ImageView ivCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivCancel == null) {
        break missingId;
      }

      id = R.id.share_bottom_view;
      LinearLayout shareBottomView = ViewBindings.findChildViewById(rootView, id);
      if (shareBottomView == null) {
        break missingId;
      }

      id = R.id.share_img_circle;
      LinearLayout shareImgCircle = ViewBindings.findChildViewById(rootView, id);
      if (shareImgCircle == null) {
        break missingId;
      }

      id = R.id.shareImgIv;
      ImageView shareImgIv = ViewBindings.findChildViewById(rootView, id);
      if (shareImgIv == null) {
        break missingId;
      }

      id = R.id.share_img_save;
      LinearLayout shareImgSave = ViewBindings.findChildViewById(rootView, id);
      if (shareImgSave == null) {
        break missingId;
      }

      id = R.id.share_img_wx;
      LinearLayout shareImgWx = ViewBindings.findChildViewById(rootView, id);
      if (shareImgWx == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view.
      return new ShareImgLayoutBinding((RelativeLayout) rootView, cardView, ivCancel,
          shareBottomView, shareImgCircle, shareImgIv, shareImgSave, shareImgWx);
    }
    // getResourceName turns the int id left by the break into a name of the form package:id/entry.
    // If shareImgIv was the first one missing, the name ends in id/shareImgIv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
