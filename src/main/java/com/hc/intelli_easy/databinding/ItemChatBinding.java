/*
 * Gives typed access to the item_chat layout's time text, title text and checkbox image, with a
 * RelativeLayout as root. Either inflate overload builds the layout unattached, adds it to the
 * parent only when asked, and then passes the root to bind. bind finds each child by id in a fixed
 * order and throws a NullPointerException naming the first id it cannot find.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class ItemChatBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView chatTimeTv;

  @NonNull
  public final TextView chatTitleTv;

  @NonNull
  public final ImageView checkboxIv;

  private ItemChatBinding(@NonNull RelativeLayout rootView, @NonNull TextView chatTimeTv,
      @NonNull TextView chatTitleTv, @NonNull ImageView checkboxIv) {
    this.rootView = rootView;
    this.chatTimeTv = chatTimeTv;
    this.chatTitleTv = chatTitleTv;
    this.checkboxIv = checkboxIv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater) {
    // The null parent is never dereferenced, because attachToParent is false. Without a parent,
    // the layout_ attributes on the XML root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here and done by hand below, so inflate returns the item_chat
    // root rather than the parent, and bind receives the right view. The parent is still passed so
    // the root gets layout params that suit it.
    View root = inflater.inflate(R.layout.item_chat, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this line throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still set to the missing view's id, so
    // the code after the block names exactly that view.
    missingId: {
      id = R.id.chatTimeTv;
      TextView chatTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (chatTimeTv == null) {
        break missingId;
      }

      id = R.id.chatTitleTv;
      TextView chatTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (chatTitleTv == null) {
        break missingId;
      }

      id = R.id.checkboxIv;
      ImageView checkboxIv = ViewBindings.findChildViewById(rootView, id);
      if (checkboxIv == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout.
      return new ItemChatBinding((RelativeLayout) rootView, chatTimeTv, chatTitleTv, checkboxIv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
