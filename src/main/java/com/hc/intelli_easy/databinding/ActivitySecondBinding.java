/*
 * Binds activity_second, whose root and single bound child are both FrameLayouts. secondActivityFl
 * is looked up under the root, and bind throws with its resource name if it is absent. inflate
 * calls bind on the freshly inflated view.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

/**
 * Binding for R.layout.activity_second: the frame that holds the page fragment.
 */
public final class ActivitySecondBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout secondActivityFl;

  private ActivitySecondBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout secondActivityFl) {
    this.rootView = rootView;
    this.secondActivityFl = secondActivityFl;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySecondBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySecondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and added by hand, so the root is the layout's own view; parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_second, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySecondBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.secondActivityFl;
      FrameLayout secondActivityFl = ViewBindings.findChildViewById(rootView, id);
      if (secondActivityFl == null) {
        break missingId;
      }

      // rootView must itself be a FrameLayout for this cast.
      return new ActivitySecondBinding((FrameLayout) rootView, secondActivityFl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
