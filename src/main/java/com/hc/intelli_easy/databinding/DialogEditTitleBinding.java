/*
 * Binds dialog_edit_title so callers reach its six child views, including a plain View
 * placeholder, through final fields set once in the private constructor. Both inflate overloads
 * end in bind, which looks the children up one by one and throws on the first missing one, naming
 * its resource.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

/**
 * Binding for R.layout.dialog_edit_title: the title field with its counter and clear button,
 * the cancel/confirm buttons and the placeholder kept above the keyboard.
 */
public final class DialogEditTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  /**
   * Declared as a plain View, so it is found and kept without a cast to a specific widget class.
   */
  @NonNull
  public final View dialogPlaceholderView;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final RelativeLayout rlDelete;

  @NonNull
  public final TextView tvCount;

  private DialogEditTitleBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel, @NonNull TextView btnConfirm, @NonNull View dialogPlaceholderView, @NonNull EditText etTitle, @NonNull RelativeLayout rlDelete, @NonNull TextView tvCount) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.dialogPlaceholderView = dialogPlaceholderView;
    this.etTitle = etTitle;
    this.rlDelete = rlDelete;
    this.tvCount = tvCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and added by hand, so the root stays the layout's own view;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_edit_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditTitleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so breaking out leaves id on the child that was not found, and
    // later children are not searched.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.dialogPlaceholderView;
      // The placeholder is required like every other child; if it is absent, bind fails.
      View dialogPlaceholderView = ViewBindings.findChildViewById(rootView, id);
      if (dialogPlaceholderView == null) {
        break missingId;
      }

      id = R.id.etTitle;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.rlDelete;
      RelativeLayout rlDelete = ViewBindings.findChildViewById(rootView, id);
      if (rlDelete == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      // All six children were found; the root is cast to LinearLayout, which the layout's root
      // must be.
      return new DialogEditTitleBinding((LinearLayout) rootView, btnCancel, btnConfirm, dialogPlaceholderView, etTitle, rlDelete, tvCount);
    }
    // id holds the missing child's id, and getResourceName turns it into the package:type/name
    // shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
