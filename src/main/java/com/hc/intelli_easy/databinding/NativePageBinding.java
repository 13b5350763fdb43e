/*
 * Gives typed access to the native_page layout: an info text and four text views with ids
 * open_custom_view_tab, open_flutter, open_flutter_fragment and open_native, under a LinearLayout
 * root. inflate creates the view unattached, adds it to the parent on request, then calls bind.
 * bind looks the five views up in the order shown and builds the binding only if every one exists.
 * The first id not found becomes the resource name in a NullPointerException message.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class NativePageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final TextView openCustomViewTab;

  @NonNull
  public final TextView openFlutter;

  @NonNull
  public final TextView openFlutterFragment;

  @NonNull
  public final TextView openNative;

  private NativePageBinding(@NonNull LinearLayout rootView, @NonNull TextView info,
      @NonNull TextView openCustomViewTab, @NonNull TextView openFlutter,
      @NonNull TextView openFlutterFragment, @NonNull TextView openNative) {
    this.rootView = rootView;
    this.info = info;
    this.openCustomViewTab = openCustomViewTab;
    this.openFlutter = openFlutter;
    this.openFlutterFragment = openFlutterFragment;
    this.openNative = openNative;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativePageBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the XML root's layout_ attributes are dropped until a container sets
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NativePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is deferred so that inflate returns the native_page root for bind.
    View root = inflater.inflate(R.layout.native_page, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativePageBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // Each null result exits this block with id unchanged, which lets the code after it name the
    // missing view. For example, a missing open_flutter is reported even if open_native is also
    // absent.
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.open_custom_view_tab;
      TextView openCustomViewTab = ViewBindings.findChildViewById(rootView, id);
      if (openCustomViewTab == null) {
        break missingId;
      }

      id = R.id.open_flutter;
      TextView openFlutter = ViewBindings.findChildViewById(rootView, id);
      if (openFlutter == null) {
        break missingId;
      }

      id = R.id.open_flutter_fragment;
      TextView openFlutterFragment = ViewBindings.findChildViewById(rootView, id);
      if (openFlutterFragment == null) {
        break missingId;
      }

      id = R.id.open_native;
      TextView openNative = ViewBindings.findChildViewById(rootView, id);
      if (openNative == null) {
        break missingId;
      }

      // ClassCastException follows if the root is not a LinearLayout.
      return new NativePageBinding((LinearLayout) rootView, info, openCustomViewTab, openFlutter,
          openFlutterFragment, openNative);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
