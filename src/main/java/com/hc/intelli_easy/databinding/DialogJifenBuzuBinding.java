/*
 * Holds typed references to the six views of the dialog_jifen_buzu layout and its RelativeLayout
 * root. These are the message text, the cancel icon, the back-home text button, and the upgrade
 * button with its own icon and text. inflate expands the layout and passes the root to bind. bind
 * resolves the views by ID in a fixed order and stops at the first missing one, throwing a
 * NullPointerException with that view's resource name. The fields are set once in the constructor
 * and never change afterwards.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

/**
 * Binding for R.layout.dialog_jifen_buzu, the points-insufficient dialog: message, close icon,
 * the back-home button and the upgrade button with its icon and text.
 */
public final class DialogJifenBuzuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnBackHome;

  /**
   * Unlike the back-home button, this is a LinearLayout; its icon and text are held in their own
   * fields.
   */
  @NonNull
  public final LinearLayout btnUpgrade;

  @NonNull
  public final ImageView btnUpgradeIv;

  @NonNull
  public final TextView btnUpgradeText;

  @NonNull
  public final ImageView ivCancel;

  @NonNull
  public final TextView tvMessage;

  private DialogJifenBuzuBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnBackHome, @NonNull LinearLayout btnUpgrade, @NonNull ImageView btnUpgradeIv, @NonNull TextView btnUpgradeText, @NonNull ImageView ivCancel, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnBackHome = btnBackHome;
    this.btnUpgrade = btnUpgrade;
    this.btnUpgradeIv = btnUpgradeIv;
    this.btnUpgradeText = btnUpgradeText;
    this.ivCancel = ivCancel;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogJifenBuzuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogJifenBuzuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so parent only lends layout parameters. A true attachToParent then adds
    // the root explicitly and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_jifen_buzu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogJifenBuzuBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every failed lookup jump to the error path with id set to the
    // missing view. For example, a layout without ivCancel passes the first four lookups and then
    // reports ivCancel.
    missingId: {
      id = R.id.btnBackHome;
      TextView btnBackHome = ViewBindings.findChildViewById(rootView, id);
      if (btnBackHome == null) {
        break missingId;
      }

      id = R.id.btnUpgrade;
      LinearLayout btnUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgrade == null) {
        break missingId;
      }

      id = R.id.btnUpgradeIv;
      ImageView btnUpgradeIv = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradeIv == null) {
        break missingId;
      }

      id = R.id.btnUpgradeText;
      TextView btnUpgradeText = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradeText == null) {
        break missingId;
      }

      id = R.id.ivCancel;
      ImageView ivCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivCancel == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // Casts the root to RelativeLayout, so binding a view of another type throws
      // ClassCastException.
      return new DialogJifenBuzuBinding((RelativeLayout) rootView, btnBackHome, btnUpgrade, btnUpgradeIv, btnUpgradeText, ivCancel, tvMessage);
    }
    // getResourceName turns the numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
