/*
 * Gives typed access to the popup_menu layout: a CardView root containing three LinearLayout items
 * with ids batchDeleteOption, deleteOption and editTitleOption. inflate creates the card
 * unattached, adds it to the parent only when asked, and passes it to bind. bind resolves the
 * three items in a fixed order and throws a NullPointerException naming the first absent one.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class PopupMenuBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout batchDeleteOption;

  @NonNull
  public final LinearLayout deleteOption;

  @NonNull
  public final LinearLayout editTitleOption;

  private PopupMenuBinding(@NonNull CardView rootView, @NonNull LinearLayout batchDeleteOption,
      @NonNull LinearLayout deleteOption, @NonNull LinearLayout editTitleOption) {
    this.rootView = rootView;
    this.batchDeleteOption = batchDeleteOption;
    this.deleteOption = deleteOption;
    this.editTitleOption = editTitleOption;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the CardView's XML layout_ attributes are not applied until it is placed
    // in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach, so it returns the CardView root itself rather than the
    // parent.
    View root = inflater.inflate(R.layout.popup_menu, parent, false);
    if (attachToParent) {
      // This requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupMenuBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // The lookup order decides which id is reported. For example, if deleteOption and
    // editTitleOption are both missing, the message names deleteOption.
    missingId: {
      id = R.id.batchDeleteOption;
      LinearLayout batchDeleteOption = ViewBindings.findChildViewById(rootView, id);
      if (batchDeleteOption == null) {
        break missingId;
      }

      id = R.id.deleteOption;
      LinearLayout deleteOption = ViewBindings.findChildViewById(rootView, id);
      if (deleteOption == null) {
        break missingId;
      }

      id = R.id.editTitleOption;
      LinearLayout editTitleOption = ViewBindings.findChildViewById(rootView, id);
      if (editTitleOption == null) {
        break missingId;
      }

      // The root must be a CardView, or this cast throws ClassCastException.
      return new PopupMenuBinding((CardView) rootView, batchDeleteOption, deleteOption,
          editTitleOption);
    }
    // This is reached only via a break, so id is the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
