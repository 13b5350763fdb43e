/*
 * Wraps the viewb_title view tree, exposing its root RelativeLayout and four named views. inflate
 * inflates the layout and passes the root to bind. bind finds three of the views by id under the
 * root and uses the root itself as shareTitleRl. The binding is built only when all three lookups
 * succeed. Otherwise the first missing id is named in a NullPointerException.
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

public final class ViewbTitleBinding implements ViewBinding {
  /**
   * Top-level view, returned by getRoot, which refers to the same object as shareTitleRl.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView selectAllIcon;

  @NonNull
  public final LinearLayout selectAllLl;

  /**
   * Assigned from the root in bind, with no lookup and so no missing-id check.
   */
  @NonNull
  public final RelativeLayout shareTitleRl;

  @NonNull
  public final TextView shareTitleTv;

  private ViewbTitleBinding(@NonNull RelativeLayout rootView, @NonNull ImageView selectAllIcon,
      @NonNull LinearLayout selectAllLl, @NonNull RelativeLayout shareTitleRl,
      @NonNull TextView shareTitleTv) {
    this.rootView = rootView;
    this.selectAllIcon = selectAllIcon;
    this.selectAllLl = selectAllLl;
    this.shareTitleRl = shareTitleRl;
    this.shareTitleTv = shareTitleTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewbTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's XML layout attributes become layout params only once a
    // caller adds the view to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewbTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to build layout params for the root. attachToRoot is false so the
    // root is returned, and attaching is left to addView. attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.viewb_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewbTitleBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      // Ids are tried in this order, and the break keeps the id of the first failure. If
      // selectAllLl and shareTitleTv are both missing, the message names selectAllLl.
      id = R.id.selectAllIcon;
      ImageView selectAllIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectAllIcon == null) {
        break missingId;
      }

      id = R.id.selectAllLl;
      LinearLayout selectAllLl = ViewBindings.findChildViewById(rootView, id);
      if (selectAllLl == null) {
        break missingId;
      }

      // The id variable is not updated here because there is no lookup. A ClassCastException
      // arises here if the root is not a RelativeLayout.
      RelativeLayout shareTitleRl = (RelativeLayout) rootView;

      id = R.id.shareTitleTv;
      TextView shareTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (shareTitleTv == null) {
        break missingId;
      }

      return new ViewbTitleBinding((RelativeLayout) rootView, selectAllIcon, selectAllLl,
          shareTitleRl, shareTitleTv);
    }
    // getResourceName yields a package:id/entry string. A missing shareTitleTv gives a name ending
    // in id/shareTitleTv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
