/*
 * Wraps the viewb_container view tree: a root FrameLayout holding two ViewStubs. inflate inflates
 * the layout and passes the root to bind. bind finds both stubs by id and builds the binding only
 * when both exist. Otherwise it throws a NullPointerException naming the first missing id. The
 * fields are final and set once, so after a stub is inflated they still refer to the ViewStub
 * objects, not to the views that replace them.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class ViewbContainerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A ViewStub removes itself from the hierarchy when inflated, so use the view that inflate
   * returns rather than this field to reach the inflated content.
   */
  @NonNull
  public final ViewStub stubBottomShare;

  @NonNull
  public final ViewStub stubTopTitle;

  private ViewbContainerBinding(@NonNull FrameLayout rootView, @NonNull ViewStub stubBottomShare,
      @NonNull ViewStub stubTopTitle) {
    this.rootView = rootView;
    this.stubBottomShare = stubBottomShare;
    this.stubTopTitle = stubTopTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewbContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewbContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes the root's layout params only. Attaching happens via addView, which throws
    // a NullPointerException when attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.viewb_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewbContainerBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      // stub_bottom_share is checked first, so if both stubs are absent only stub_bottom_share is
      // reported.
      id = R.id.stub_bottom_share;
      ViewStub stubBottomShare = ViewBindings.findChildViewById(rootView, id);
      if (stubBottomShare == null) {
        break missingId;
      }

      id = R.id.stub_top_title;
      ViewStub stubTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (stubTopTitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws a ClassCastException.
      return new ViewbContainerBinding((FrameLayout) rootView, stubBottomShare, stubTopTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
