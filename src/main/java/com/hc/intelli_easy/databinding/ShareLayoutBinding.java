/*
 * Wraps the share_layout view tree, exposing its root CardView and nine child views as final
 * fields. inflate inflates the layout and passes the root to bind. bind can also be called on a
 * tree inflated elsewhere. bind looks up each child by id in declaration order and builds the
 * binding only once all nine are found, so no field is ever null. Otherwise it throws a
 * NullPointerException whose message holds the resource name of the first id it failed to find.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class ShareLayoutBinding implements ViewBinding {
  /**
   * Top-level view, returned by getRoot. bind casts the given root to CardView, so a tree with any
   * other top-level type fails there with a ClassCastException.
   */
  @NonNull
  private final CardView rootView;

  /**
   * holderView1 to holderView3 are typed as plain View, so any widget carrying these ids satisfies
   * bind. Code needing a specific subclass must cast them itself.
   */
  @NonNull
  public final View holderView1;

  @NonNull
  public final View holderView2;

  @NonNull
  public final View holderView3;

  @NonNull
  public final LinearLayout shareCircle;

  @NonNull
  public final LinearLayout shareDouyin;

  @NonNull
  public final LinearLayout shareDouyinFriend;

  @NonNull
  public final LinearLayout shareLink;

  @NonNull
  public final LinearLayout shareWx;

  @NonNull
  public final TextView tvShareTitle;

  private ShareLayoutBinding(@NonNull CardView rootView, @NonNull View holderView1,
      @NonNull View holderView2, @NonNull View holderView3, @NonNull LinearLayout shareCircle,
      @NonNull LinearLayout shareDouyin, @NonNull LinearLayout shareDouyinFriend,
      @NonNull LinearLayout shareLink, @NonNull LinearLayout shareWx,
      @NonNull TextView tvShareTitle) {
    this.rootView = rootView;
    this.holderView1 = holderView1;
    this.holderView2 = holderView2;
    this.holderView3 = holderView3;
    this.shareCircle = shareCircle;
    this.shareDouyin = shareDouyin;
    this.shareDouyinFriend = shareDouyinFriend;
    this.shareLink = shareLink;
    this.shareWx = shareWx;
    this.tvShareTitle = tvShareTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are built for the root at inflation, so its layout
    // attributes take effect only once a caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only to shape the root's layout params. attachToRoot is
    // false so the returned view is the root, and addView does the attaching. attachToParent true
    // requires a non-null parent, otherwise addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.share_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a failed lookup leaves the view attached to the parent when the
    // exception propagates.
    return bind(root);
  }

  @NonNull
  public static ShareLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      // The lookups run in this fixed order, and the break keeps the id of the first failure. If
      // share_douyin and tvShareTitle are both missing, only share_douyin is reported.
      id = R.id.holderView1;
      View holderView1 = ViewBindings.findChildViewById(rootView, id);
      if (holderView1 == null) {
        break missingId;
      }

      id = R.id.holderView2;
      View holderView2 = ViewBindings.findChildViewById(rootView, id);
      if (holderView2 == null) {
        break missingId;
      }

      id = R.id.holderView3;
      View holderView3 = ViewBindings.findChildViewById(rootView, id);
      if (holderView3 == null) {
        break missingId;
      }

      id = R.id.share_circle;
      LinearLayout shareCircle = ViewBindings.findChildViewById(rootView, id);
      if (shareCircle == null) {
        break missingId;
      }

      id = R.id.share_douyin;
      LinearLayout shareDouyin = ViewBindings.findChildViewById(rootView, id);
      if (shareDouyin == null) {
        break missingId;
      }

      id = R.id.share_douyin_friend;
      LinearLayout shareDouyinFriend = ViewBindings.findChildViewById(rootView, id);
      if (shareDouyinFriend == null) {
        break missingId;
      }

      id = R.id.share_link;
      LinearLayout shareLink = ViewBindings.findChildViewById(rootView, id);
      if (shareLink == null) {
        break missingId;
      }

      id = R.id.share_wx;
      LinearLayout shareWx = ViewBindings.findChildViewById(rootView, id);
      if (shareWx == null) {
        break missingId;
      }

      id = R.id.tvShareTitle;
      TextView tvShareTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvShareTitle == null) {
        break missingId;
      }

      // All nine lookups succeeded. The cast applies to the root only, and the children already
      // carry the types their lookups returned.
      return new ShareLayoutBinding((CardView) rootView, holderView1, holderView2, holderView3,
          shareCircle, shareDouyin, shareDouyinFriend, shareLink, shareWx, tvShareTitle);
    }
    // getResourceName converts the int id into a package:id/entry string for the message. A
    // missing share_link gives a name ending in id/share_link.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
