/*
 * Wraps the title_layout_3 view tree as a root RelativeLayout and two named views. inflate
 * inflates the layout and passes the root to bind. bind looks up webViewTitle under the root and
 * reuses the root as webviewRlBack. The binding is built only if the title is found, and otherwise
 * a NullPointerException naming the missing id is thrown.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class TitleLayout3Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView webViewTitle;

  /**
   * Same object as the root. bind takes it from rootView without a lookup.
   */
  @NonNull
  public final RelativeLayout webviewRlBack;

  private TitleLayout3Binding(@NonNull RelativeLayout rootView, @NonNull TextView webViewTitle,
      @NonNull RelativeLayout webviewRlBack) {
    this.rootView = rootView;
    this.webViewTitle = webViewTitle;
    this.webviewRlBack = webviewRlBack;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleLayout3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitleLayout3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the root's layout params. Attaching is done by addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.title_layout_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleLayout3Binding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      // webViewTitle is the only id searched, so it is the only name this method can report as
      // missing.
      id = R.id.webViewTitle;
      TextView webViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (webViewTitle == null) {
        break missingId;
      }

      // This cast and the one on the next line both throw a ClassCastException if the top-level
      // view is not a RelativeLayout.
      RelativeLayout webviewRlBack = (RelativeLayout) rootView;

      return new TitleLayout3Binding((RelativeLayout) rootView, webViewTitle, webviewRlBack);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
