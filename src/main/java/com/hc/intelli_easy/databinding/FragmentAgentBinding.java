/*
 * Binds the fragment_agent layout, a LinearLayout root holding a FrameLayout and a RecyclerView,
 * to typed fields. inflate creates the layout and delegates to bind. bind looks up agentWebFl and
 * then tagsRv, and throws if either is absent.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class FragmentAgentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout agentWebFl;

  @NonNull
  public final RecyclerView tagsRv;

  /**
   * Reached only through bind, after both child views have been found.
   */
  private FragmentAgentBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout agentWebFl,
      @NonNull RecyclerView tagsRv) {
    this.rootView = rootView;
    this.agentWebFl = agentWebFl;
    this.tagsRv = tagsRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches by hand afterwards, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_agent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAgentBinding bind(@NonNull View rootView) {
    // The last value assigned names the view whose lookup failed.
    int id;
    missingId: {
      id = R.id.agentWebFl;
      FrameLayout agentWebFl = ViewBindings.findChildViewById(rootView, id);
      if (agentWebFl == null) {
        break missingId;
      }

      // If agentWebFl was found but tagsRv is missing, id is R.id.tagsRv when the block is left,
      // and the exception names it.
      id = R.id.tagsRv;
      RecyclerView tagsRv = ViewBindings.findChildViewById(rootView, id);
      if (tagsRv == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new FragmentAgentBinding((LinearLayout) rootView, agentWebFl, tagsRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
