/*
 * Binds the delete_container layout, a FrameLayout root with two required ViewStub children.
 * inflate creates the layout and passes it to bind, which finds both stubs by id and throws naming
 * the first one missing. Callers inflate the stubs through the two public fields to create their
 * content on demand.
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

public final class DeleteContainerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A ViewStub removes itself from its parent when inflated and may be inflated only once. After
   * that, this field still points at the detached stub, not at the view that replaced it.
   */
  @NonNull
  public final ViewStub deleteStubBottom;

  @NonNull
  public final ViewStub deleteStubTopTitle;

  /**
   * Private, so only bind builds instances, once both stubs are found.
   */
  private DeleteContainerBinding(@NonNull FrameLayout rootView, @NonNull ViewStub deleteStubBottom,
      @NonNull ViewStub deleteStubTopTitle) {
    this.rootView = rootView;
    this.deleteStubBottom = deleteStubBottom;
    this.deleteStubTopTitle = deleteStubTopTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeleteContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the FrameLayout gets no parent-derived LayoutParams and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation so the returned root is the FrameLayout, not
    // parent.
    View root = inflater.inflate(R.layout.delete_container, parent, false);
    // Needs a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteContainerBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's resource id.
    int id;
    missingId: {
      // The resource ids use underscores while the fields are camelCase. The bottom stub is
      // checked first, so if both stubs are missing the message names delete_stub_bottom.
      id = R.id.delete_stub_bottom;
      ViewStub deleteStubBottom = ViewBindings.findChildViewById(rootView, id);
      if (deleteStubBottom == null) {
        break missingId;
      }

      id = R.id.delete_stub_top_title;
      ViewStub deleteStubTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (deleteStubTopTitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout; this cast runs only after both stubs are found.
      return new DeleteContainerBinding((FrameLayout) rootView, deleteStubBottom,
          deleteStubTopTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
