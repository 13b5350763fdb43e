/*
 * Binds the bottom_tab layout, whose LinearLayout root holds four tab entries, Agent, Chat,
 * Hardware and Me. Each entry is a LinearLayout container with an ImageView icon and a TextView
 * name. inflate produces the view and delegates to bind. bind resolves the twelve child views by
 * id and throws naming the first one missing. The root itself fills bottomTabLayout, so that field
 * and getRoot return the same object.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class BottomTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The root view itself, not a child looked up by id; always the same object as rootView.
   */
  @NonNull
  public final LinearLayout bottomTabLayout;

  @NonNull
  public final LinearLayout tabAgent;

  @NonNull
  public final ImageView tabAgentIcon;

  @NonNull
  public final TextView tabAgentName;

  @NonNull
  public final LinearLayout tabChat;

  @NonNull
  public final ImageView tabChatIcon;

  @NonNull
  public final TextView tabChatName;

  @NonNull
  public final LinearLayout tabHardware;

  @NonNull
  public final ImageView tabHardwareIcon;

  @NonNull
  public final TextView tabHardwareName;

  @NonNull
  public final LinearLayout tabMe;

  @NonNull
  public final ImageView tabMeIcon;

  @NonNull
  public final TextView tabMeName;

  /**
   * Private, so only bind creates instances, after every view has been found.
   */
  private BottomTabBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomTabLayout,
      @NonNull LinearLayout tabAgent, @NonNull ImageView tabAgentIcon,
      @NonNull TextView tabAgentName, @NonNull LinearLayout tabChat, @NonNull ImageView tabChatIcon,
      @NonNull TextView tabChatName, @NonNull LinearLayout tabHardware,
      @NonNull ImageView tabHardwareIcon, @NonNull TextView tabHardwareName,
      @NonNull LinearLayout tabMe, @NonNull ImageView tabMeIcon, @NonNull TextView tabMeName) {
    this.rootView = rootView;
    this.bottomTabLayout = bottomTabLayout;
    this.tabAgent = tabAgent;
    this.tabAgentIcon = tabAgentIcon;
    this.tabAgentName = tabAgentName;
    this.tabChat = tabChat;
    this.tabChatIcon = tabChatIcon;
    this.tabChatName = tabChatName;
    this.tabHardware = tabHardware;
    this.tabHardwareIcon = tabHardwareIcon;
    this.tabHardwareName = tabHardwareName;
    this.tabMe = tabMe;
    this.tabMeIcon = tabMeIcon;
    this.tabMeName = tabMeName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root gets no parent-derived LayoutParams and stays detached.
   */
  @NonNull
  public static BottomTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and attaches by hand below, so this method returns the layout
    // root rather than parent.
    View root = inflater.inflate(R.layout.bottom_tab, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go tab by tab (Agent, Chat, Hardware, Me) and, within each tab, container, icon, then
   * name; the first null stops the search. For example, a layout lacking tabChatIcon gets past the
   * three Agent views and tabChat, then the exception names tabChatIcon.
   */
  @NonNull
  public static BottomTabBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's resource id.
    int id;
    missingId: {
      // The root cannot be found by findChildViewById, which searches only beneath it, so it is
      // cast directly. The cast runs before any lookup, so a non-LinearLayout root throws
      // ClassCastException first.
      LinearLayout bottomTabLayout = (LinearLayout) rootView;

      id = R.id.tabAgent;
      LinearLayout tabAgent = ViewBindings.findChildViewById(rootView, id);
      if (tabAgent == null) {
        break missingId;
      }

      id = R.id.tabAgentIcon;
      ImageView tabAgentIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabAgentIcon == null) {
        break missingId;
      }

      id = R.id.tabAgentName;
      TextView tabAgentName = ViewBindings.findChildViewById(rootView, id);
      if (tabAgentName == null) {
        break missingId;
      }

      id = R.id.tabChat;
      LinearLayout tabChat = ViewBindings.findChildViewById(rootView, id);
      if (tabChat == null) {
        break missingId;
      }

      id = R.id.tabChatIcon;
      ImageView tabChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabChatIcon == null) {
        break missingId;
      }

      id = R.id.tabChatName;
      TextView tabChatName = ViewBindings.findChildViewById(rootView, id);
      if (tabChatName == null) {
        break missingId;
      }

      id = R.id.tabHardware;
      LinearLayout tabHardware = ViewBindings.findChildViewById(rootView, id);
      if (tabHardware == null) {
        break missingId;
      }

      id = R.id.tabHardwareIcon;
      ImageView tabHardwareIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabHardwareIcon == null) {
        break missingId;
      }

      id = R.id.tabHardwareName;
      TextView tabHardwareName = ViewBindings.findChildViewById(rootView, id);
      if (tabHardwareName == null) {
        break missingId;
      }

      id = R.id.tabMe;
      LinearLayout tabMe = ViewBindings.findChildViewById(rootView, id);
      if (tabMe == null) {
        break missingId;
      }

      id = R.id.tabMeIcon;
      ImageView tabMeIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabMeIcon == null) {
        break missingId;
      }

      id = R.id.tabMeName;
      TextView tabMeName = ViewBindings.findChildViewById(rootView, id);
      if (tabMeName == null) {
        break missingId;
      }

      // Reached only when all twelve children were found.
      return new BottomTabBinding((LinearLayout) rootView, bottomTabLayout, tabAgent, tabAgentIcon,
          tabAgentName, tabChat, tabChatIcon, tabChatName, tabHardware, tabHardwareIcon,
          tabHardwareName, tabMe, tabMeIcon, tabMeName);
    }
    // Converts the id of the first missing view into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
