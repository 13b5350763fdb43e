/*
 * Binds the fragment_title layout, a LinearLayout that holds two included title layouts. bind
 * finds each include by id and wraps it in its own binding class, TitleLayout12Binding or
 * TitleLayout3Binding, so callers reach the nested views through titleLayout and titleLayout3. A
 * missing include raises a NullPointerException naming its id.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class FragmentTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TitleLayout12Binding titleLayout;

  @NonNull
  public final TitleLayout3Binding titleLayout3;

  private FragmentTitleBinding(@NonNull LinearLayout rootView,
      @NonNull TitleLayout12Binding titleLayout, @NonNull TitleLayout3Binding titleLayout3) {
    this.rootView = rootView;
    this.titleLayout = titleLayout;
    this.titleLayout3 = titleLayout3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. Attaching is explicit and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTitleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.titleLayout;
      // Found as a plain View so it can be passed to the included layout's own bind.
      View titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }
      // The nested binding is built before titleLayout3 is sought, so its work happens even if
      // titleLayout3 later turns out to be missing.
      TitleLayout12Binding titleLayoutBinding = TitleLayout12Binding.bind(titleLayout);

      id = R.id.titleLayout3;
      View titleLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout3 == null) {
        break missingId;
      }
      TitleLayout3Binding titleLayout3Binding = TitleLayout3Binding.bind(titleLayout3);

      return new FragmentTitleBinding((LinearLayout) rootView, titleLayoutBinding,
          titleLayout3Binding);
    }
    // Reached only by a break, with id naming the include that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
