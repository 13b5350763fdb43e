/*
 * Binds the activity_main layout: the content FrameLayout and the included bottom tab, which
 * BottomTabBinding.bind binds in turn so its own children are checked too. inflate funnels into
 * bind, which checks the children in a fixed order and names the first missing one in the thrown
 * exception.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

/**
 * Binding for R.layout.activity_main: the tab content frame and the included bottom tab bar.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomTabBinding bottomTabLayoutInclude;

  @NonNull
  public final FrameLayout mainActivityFl;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull BottomTabBinding bottomTabLayoutInclude, @NonNull FrameLayout mainActivityFl) {
    this.rootView = rootView;
    this.bottomTabLayoutInclude = bottomTabLayoutInclude;
    this.mainActivityFl = mainActivityFl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and added afterwards, so the root returned is the layout's own
    // view; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bottomTabLayoutInclude;
      // The include is found by the id set on its include tag; whatever BottomTabBinding.bind
      // throws is not caught here.
      View bottomTabLayoutInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomTabLayoutInclude == null) {
        break missingId;
      }
      BottomTabBinding bottomTabLayoutIncludeBinding = BottomTabBinding.bind(bottomTabLayoutInclude);

      id = R.id.mainActivityFl;
      FrameLayout mainActivityFl = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityFl == null) {
        break missingId;
      }

      // The LinearLayout cast expects the layout root to be a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, bottomTabLayoutIncludeBinding, mainActivityFl);
    }
    // id holds the last id looked up, which is the missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
