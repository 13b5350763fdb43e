/*
 * Gives typed access to the share_chat_layout layout: a CardView root with four LinearLayout items
 * with ids general_img, share_circle, share_link and share_wx, plus a title text view. inflate
 * builds the card unattached, optionally adds it to the parent, and calls bind. bind finds the
 * five children in order and returns a binding only when all are present. Otherwise it throws a
 * NullPointerException carrying the first missing id's resource name.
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

public final class ShareChatLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout generalImg;

  @NonNull
  public final LinearLayout shareCircle;

  @NonNull
  public final LinearLayout shareLink;

  @NonNull
  public final LinearLayout shareWx;

  @NonNull
  public final TextView tvShareTitle;

  private ShareChatLayoutBinding(@NonNull CardView rootView, @NonNull LinearLayout generalImg,
      @NonNull LinearLayout shareCircle, @NonNull LinearLayout shareLink,
      @NonNull LinearLayout shareWx, @NonNull TextView tvShareTitle) {
    this.rootView = rootView;
    this.generalImg = generalImg;
    this.shareCircle = shareCircle;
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
  public static ShareChatLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's XML layout_ attributes are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareChatLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the next step so that inflate returns the CardView root, the view bind
    // expects.
    View root = inflater.inflate(R.layout.share_chat_layout, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareChatLayoutBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // A break leaves id on the view that failed. For example, if share_link and tvShareTitle are
    // both absent, id is R.id.share_link.
    missingId: {
      id = R.id.general_img;
      LinearLayout generalImg = ViewBindings.findChildViewById(rootView, id);
      if (generalImg == null) {
        break missingId;
      }

      id = R.id.share_circle;
      LinearLayout shareCircle = ViewBindings.findChildViewById(rootView, id);
      if (shareCircle == null) {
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

      // The cast fails with ClassCastException if the root is not a CardView.
      return new ShareChatLayoutBinding((CardView) rootView, generalImg, shareCircle, shareLink,
          shareWx, tvShareTitle);
    }
    // getResourceName converts the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
