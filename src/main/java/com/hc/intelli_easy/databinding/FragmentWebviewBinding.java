/*
 * Binds the fragment_webview layout: a FrameLayout root with a MyBridgeWebView and an included
 * network error layout wrapped in NetErrorRlBinding. Inflating goes through bind, which checks the
 * include first and then the web view. It throws a NullPointerException with the resource name of
 * the first id it cannot find.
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
import com.hc.intelli_easy.webview.widget.MyBridgeWebView;

public final class FragmentWebviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NetErrorRlBinding netErrorLayout;

  @NonNull
  public final MyBridgeWebView webView;

  private FragmentWebviewBinding(@NonNull FrameLayout rootView,
      @NonNull NetErrorRlBinding netErrorLayout, @NonNull MyBridgeWebView webView) {
    this.rootView = rootView;
    this.netErrorLayout = netErrorLayout;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given. A true attachToParent requires a non-null
    // parent, since the view is added by addView.
    View root = inflater.inflate(R.layout.fragment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.netErrorLayout;
      View netErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (netErrorLayout == null) {
        break missingId;
      }
      // Wrapped before webView is looked up, so a failed webView lookup discards this nested
      // binding.
      NetErrorRlBinding netErrorLayoutBinding = NetErrorRlBinding.bind(netErrorLayout);

      id = R.id.webView;
      MyBridgeWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new FragmentWebviewBinding((FrameLayout) rootView, netErrorLayoutBinding, webView);
    }
    // id holds netErrorLayout or webView, whichever lookup broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
