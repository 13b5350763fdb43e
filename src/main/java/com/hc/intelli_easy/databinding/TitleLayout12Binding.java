/*
 * Wraps the title_layout_1_2 view tree, exposing its root RelativeLayout and ten named views as
 * final fields. inflate inflates the layout and hands the root to bind. bind finds nine of the
 * views by id under the root and takes newTitleLayout from the root itself. If every lookup
 * succeeds, the binding is built. Otherwise the first id not found is reported in a
 * NullPointerException. Callers may also call bind on a tree they inflated themselves, provided
 * its top element is a RelativeLayout.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class TitleLayout12Binding implements ViewBinding {
  /**
   * Top-level view, returned by getRoot. bind casts it to RelativeLayout, so another top-level
   * type fails with a ClassCastException before any field is set.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView bigTitleTv;

  @NonNull
  public final RelativeLayout jifenRl;

  @NonNull
  public final RelativeLayout leftRl;

  @NonNull
  public final LinearLayout llTopCenterLogo;

  @NonNull
  public final RelativeLayout msgIconRl;

  @NonNull
  public final ImageView msgRedDot;

  @NonNull
  public final RelativeLayout newChatRl;

  /**
   * Refers to the same object as rootView, since bind assigns it from the root rather than
   * searching for it.
   */
  @NonNull
  public final RelativeLayout newTitleLayout;

  @NonNull
  public final LinearLayout newTitleTvLayoutS;

  @NonNull
  public final TextView subTitleTv;

  private TitleLayout12Binding(@NonNull RelativeLayout rootView, @NonNull TextView bigTitleTv,
      @NonNull RelativeLayout jifenRl, @NonNull RelativeLayout leftRl,
      @NonNull LinearLayout llTopCenterLogo, @NonNull RelativeLayout msgIconRl,
      @NonNull ImageView msgRedDot, @NonNull RelativeLayout newChatRl,
      @NonNull RelativeLayout newTitleLayout, @NonNull LinearLayout newTitleTvLayoutS,
      @NonNull TextView subTitleTv) {
    this.rootView = rootView;
    this.bigTitleTv = bigTitleTv;
    this.jifenRl = jifenRl;
    this.leftRl = leftRl;
    this.llTopCenterLogo = llTopCenterLogo;
    this.msgIconRl = msgIconRl;
    this.msgRedDot = msgRedDot;
    this.newChatRl = newChatRl;
    this.newTitleLayout = newTitleLayout;
    this.newTitleTvLayoutS = newTitleTvLayoutS;
    this.subTitleTv = subTitleTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleLayout12Binding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout attributes are not turned into layout params at
    // inflation. They apply once the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitleLayout12Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here. attachToRoot is false so the root
    // itself comes back, and attaching is left to addView. attachToParent true with a null parent
    // fails with a NullPointerException at addView.
    View root = inflater.inflate(R.layout.title_layout_1_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching precedes bind, so a view that fails binding is still left inside the parent.
    return bind(root);
  }

  @NonNull
  public static TitleLayout12Binding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      // Nine ids are looked up in this order. The id variable always holds the one being tried, so
      // the break reports the first failure. If msgIconRl and subTitleTv are both missing, the
      // message names msgIconRl.
      id = R.id.bigTitleTv;
      TextView bigTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (bigTitleTv == null) {
        break missingId;
      }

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

      id = R.id.llTopCenterLogo;
      LinearLayout llTopCenterLogo = ViewBindings.findChildViewById(rootView, id);
      if (llTopCenterLogo == null) {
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

      // The root is reused with no lookup, so this field adds no missing-id check, and the id
      // variable is not updated at this step.
      RelativeLayout newTitleLayout = (RelativeLayout) rootView;

      id = R.id.newTitleTvLayoutS;
      LinearLayout newTitleTvLayoutS = ViewBindings.findChildViewById(rootView, id);
      if (newTitleTvLayoutS == null) {
        break missingId;
      }

      id = R.id.subTitleTv;
      TextView subTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (subTitleTv == null) {
        break missingId;
      }

      // All nine lookups succeeded. The root is cast once more and passed as both rootView and
      // newTitleLayout.
      return new TitleLayout12Binding((RelativeLayout) rootView, bigTitleTv, jifenRl, leftRl,
          llTopCenterLogo, msgIconRl, msgRedDot, newChatRl, newTitleLayout, newTitleTvLayoutS,
          subTitleTv);
    }
    // getResourceName gives a package:id/entry string. A missing newChatRl yields a name ending in
    // id/newChatRl.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
