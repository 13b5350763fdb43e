/*
 * Holds typed references to the views of the activity_webview layout, so callers reach them
 * without findViewById. Either inflate overload inflates the layout and hands its root to bind.
 * bind can also take a root that was inflated elsewhere. It looks up each required child by id in
 * a fixed order and builds the binding, or throws naming the first view it could not find. The
 * root is a NoSlideDrawerLayout and also fills the drawerLayout field, while the other eighteen
 * public fields are children found beneath it. Every field is final, so a binding never changes
 * after bind returns it.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;
import com.hc.intelli_easy.webview.widget.MyBridgeWebView;
import com.hc.intelli_easy.webview.widget.NoSlideDrawerLayout;

public final class ActivityWebviewBinding implements ViewBinding {
  /**
   * Always the same object as drawerLayout; getRoot returns it.
   */
  @NonNull
  private final NoSlideDrawerLayout rootView;

  @NonNull
  public final TextView bigTitleTv;

  @NonNull
  public final FrameLayout drawerContainer;

  /**
   * Not looked up by id: bind fills it with the root view itself.
   */
  @NonNull
  public final NoSlideDrawerLayout drawerLayout;

  @NonNull
  public final RelativeLayout jifenRl;

  @NonNull
  public final RelativeLayout leftRl;

  @NonNull
  public final LinearLayout llErrorInner;

  @NonNull
  public final RelativeLayout msgIconRl;

  @NonNull
  public final ImageView msgRedDot;

  @NonNull
  public final RelativeLayout newChatRl;

  @NonNull
  public final RelativeLayout newTitleLayout;

  @NonNull
  public final LinearLayout newTitleTvLayoutS;

  @NonNull
  public final View placeholderView;

  @NonNull
  public final RelativeLayout rlError;

  @NonNull
  public final TextView subTitleTv;

  @NonNull
  public final TextView tvReload;

  @NonNull
  public final MyBridgeWebView webView;

  @NonNull
  public final TextView webViewTitle;

  @NonNull
  public final RelativeLayout webviewRlBack;

  @NonNull
  public final RelativeLayout yijianRl;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded; the constructor
   * only stores the references.
   */
  private ActivityWebviewBinding(@NonNull NoSlideDrawerLayout rootView,
      @NonNull TextView bigTitleTv, @NonNull FrameLayout drawerContainer,
      @NonNull NoSlideDrawerLayout drawerLayout, @NonNull RelativeLayout jifenRl,
      @NonNull RelativeLayout leftRl, @NonNull LinearLayout llErrorInner,
      @NonNull RelativeLayout msgIconRl, @NonNull ImageView msgRedDot,
      @NonNull RelativeLayout newChatRl, @NonNull RelativeLayout newTitleLayout,
      @NonNull LinearLayout newTitleTvLayoutS, @NonNull View placeholderView,
      @NonNull RelativeLayout rlError, @NonNull TextView subTitleTv, @NonNull TextView tvReload,
      @NonNull MyBridgeWebView webView, @NonNull TextView webViewTitle,
      @NonNull RelativeLayout webviewRlBack, @NonNull RelativeLayout yijianRl) {
    this.rootView = rootView;
    this.bigTitleTv = bigTitleTv;
    this.drawerContainer = drawerContainer;
    this.drawerLayout = drawerLayout;
    this.jifenRl = jifenRl;
    this.leftRl = leftRl;
    this.llErrorInner = llErrorInner;
    this.msgIconRl = msgIconRl;
    this.msgRedDot = msgRedDot;
    this.newChatRl = newChatRl;
    this.newTitleLayout = newTitleLayout;
    this.newTitleTvLayoutS = newTitleTvLayoutS;
    this.placeholderView = placeholderView;
    this.rlError = rlError;
    this.subTitleTv = subTitleTv;
    this.tvReload = tvReload;
    this.webView = webView;
    this.webViewTitle = webViewTitle;
    this.webviewRlBack = webviewRlBack;
    this.yijianRl = yijianRl;
  }

  @Override
  @NonNull
  public NoSlideDrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root has no parent from which to build LayoutParams and is
   * attached nowhere.
   */
  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, passing parent only so the root gets LayoutParams
    // that suit it. Attaching is done by hand below because LayoutInflater.inflate returns the
    // parent, not the layout root, when it attaches.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    // When this is true, parent must be non-null; addView puts the root after parent's existing
    // children.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup stores its id before searching, so when one fails, id names the first missing view
   * in this order, from bigTitleTv to yijianRl, and later views are not searched. For example, if
   * only tvReload is absent, every lookup up to subTitleTv succeeds and the exception names
   * tvReload. Each result is cast to its field's type, so a view of another class at one of these
   * ids throws ClassCastException rather than the missing-view error.
   */
  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's resource id.
    int id;
    missingId: {
      id = R.id.bigTitleTv;
      TextView bigTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (bigTitleTv == null) {
        break missingId;
      }

      id = R.id.drawerContainer;
      FrameLayout drawerContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerContainer == null) {
        break missingId;
      }

      // findChildViewById searches only beneath rootView, so the root's own view is taken by cast
      // instead. This cast runs after the first two lookups, so a root that is not a
      // NoSlideDrawerLayout fails here with ClassCastException.
      NoSlideDrawerLayout drawerLayout = (NoSlideDrawerLayout) rootView;

      id = R.id.jifenRl;
      RelativeLayout jifenRl = ViewBindings.findChildViewById(rootView, id);
      if (jifenRl == null) {
        break missingId;
      }

      id = R.id.leftRl;
      RelativeLayout leftRl = ViewBindings.findChildViewById(rootView, id);
      if (leftRl == null) {
        break missingId;
      }

      id = R.id.llErrorInner;
      LinearLayout llErrorInner = ViewBindings.findChildViewById(rootView, id);
      if (llErrorInner == null) {
        break missingId;
      }

      id = R.id.msgIconRl;
      RelativeLayout msgIconRl = ViewBindings.findChildViewById(rootView, id);
      if (msgIconRl == null) {
        break missingId;
      }

      id = R.id.msgRedDot;
      ImageView msgRedDot = ViewBindings.findChildViewById(rootView, id);
      if (msgRedDot == null) {
        break missingId;
      }

      id = R.id.newChatRl;
      RelativeLayout newChatRl = ViewBindings.findChildViewById(rootView, id);
      if (newChatRl == null) {
        break missingId;
      }

      id = R.id.newTitleLayout;
      RelativeLayout newTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (newTitleLayout == null) {
        break missingId;
      }

      id = R.id.newTitleTvLayoutS;
      LinearLayout newTitleTvLayoutS = ViewBindings.findChildViewById(rootView, id);
      if (newTitleTvLayoutS == null) {
        break missingId;
      }

      id = R.id.placeholderView;
      View placeholderView = ViewBindings.findChildViewById(rootView, id);
      if (placeholderView == null) {
        break missingId;
      }

      id = R.id.rlError;
      RelativeLayout rlError = ViewBindings.findChildViewById(rootView, id);
      if (rlError == null) {
        break missingId;
      }

      id = R.id.subTitleTv;
      TextView subTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (subTitleTv == null) {
        break missingId;
      }

      id = R.id.tvReload;
      TextView tvReload = ViewBindings.findChildViewById(rootView, id);
      if (tvReload == null) {
        break missingId;
      }

      id = R.id.webView;
      MyBridgeWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewTitle;
      TextView webViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (webViewTitle == null) {
        break missingId;
      }

      id = R.id.webviewRlBack;
      RelativeLayout webviewRlBack = ViewBindings.findChildViewById(rootView, id);
      if (webviewRlBack == null) {
        break missingId;
      }

      id = R.id.yijianRl;
      RelativeLayout yijianRl = ViewBindings.findChildViewById(rootView, id);
      if (yijianRl == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null views.
      return new ActivityWebviewBinding((NoSlideDrawerLayout) rootView, bigTitleTv, drawerContainer,
          drawerLayout, jifenRl, leftRl, llErrorInner, msgIconRl, msgRedDot, newChatRl,
          newTitleLayout, newTitleTvLayoutS, placeholderView, rlError, subTitleTv, tvReload, webView,
          webViewTitle, webviewRlBack, yijianRl);
    }
    // Turns the numeric id into its full resource name, in the form package:type/entry, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout whose views do not match these ids fails here, at bind time, not later when a field
    // is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
