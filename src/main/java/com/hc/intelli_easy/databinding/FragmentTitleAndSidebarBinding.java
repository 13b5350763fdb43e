/*
 * Binds the fragment_title_and_sidebar layout, whose root is a NoSlideDrawerLayout holding frame
 * containers, delete and share overlay views, and an included bottom tab layout. The inflate
 * overloads hand the root to bind. bind finds each child by id, wraps the included layout in its
 * own BottomTabBinding, and reuses the root itself as the drawer field. A NullPointerException
 * naming the first missing id is thrown if any lookup fails.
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
import com.hc.intelli_easy.webview.widget.DeleteOverlayView;
import com.hc.intelli_easy.webview.widget.NoSlideDrawerLayout;
import com.hc.intelli_easy.webview.widget.ShareOverlayView;

public final class FragmentTitleAndSidebarBinding implements ViewBinding {
  @NonNull
  private final NoSlideDrawerLayout rootView;

  @NonNull
  public final FrameLayout bottomTabFl;

  /**
   * Binding of the included bottom tab layout, created by BottomTabBinding.bind from the view
   * found under bottomTabLayoutInclude.
   */
  @NonNull
  public final BottomTabBinding bottomTabLayoutInclude;

  @NonNull
  public final DeleteOverlayView deleteView;

  @NonNull
  public final FrameLayout drawerFragmentContainer;

  /**
   * Same object as rootView: bind assigns the root cast to NoSlideDrawerLayout rather than looking
   * it up.
   */
  @NonNull
  public final NoSlideDrawerLayout drawerLayoutFragment;

  @NonNull
  public final ShareOverlayView shareView;

  @NonNull
  public final FrameLayout titleAndSidebarFl;

  @NonNull
  public final FrameLayout titleAndSidebarLayoutFl;

  private FragmentTitleAndSidebarBinding(@NonNull NoSlideDrawerLayout rootView,
      @NonNull FrameLayout bottomTabFl, @NonNull BottomTabBinding bottomTabLayoutInclude,
      @NonNull DeleteOverlayView deleteView, @NonNull FrameLayout drawerFragmentContainer,
      @NonNull NoSlideDrawerLayout drawerLayoutFragment, @NonNull ShareOverlayView shareView,
      @NonNull FrameLayout titleAndSidebarFl, @NonNull FrameLayout titleAndSidebarLayoutFl) {
    this.rootView = rootView;
    this.bottomTabFl = bottomTabFl;
    this.bottomTabLayoutInclude = bottomTabLayoutInclude;
    this.deleteView = deleteView;
    this.drawerFragmentContainer = drawerFragmentContainer;
    this.drawerLayoutFragment = drawerLayoutFragment;
    this.shareView = shareView;
    this.titleAndSidebarFl = titleAndSidebarFl;
    this.titleAndSidebarLayoutFl = titleAndSidebarLayoutFl;
  }

  @Override
  @NonNull
  public NoSlideDrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTitleAndSidebarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTitleAndSidebarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent if one is given. A true attachToParent adds the view through
    // addView and so requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_title_and_sidebar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTitleAndSidebarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out with id set to the view just sought. Views checked earlier are
    // reported first when several are missing.
    missingId: {
      id = R.id.bottomTabFl;
      FrameLayout bottomTabFl = ViewBindings.findChildViewById(rootView, id);
      if (bottomTabFl == null) {
        break missingId;
      }

      id = R.id.bottomTabLayoutInclude;
      // Looked up as a plain View because the included layout is wrapped below rather than stored
      // directly.
      View bottomTabLayoutInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomTabLayoutInclude == null) {
        break missingId;
      }
      // Runs only once the included view is known to exist. The result replaces the raw view in
      // the binding.
      BottomTabBinding bottomTabLayoutIncludeBinding = BottomTabBinding.bind(bottomTabLayoutInclude);

      id = R.id.deleteView;
      DeleteOverlayView deleteView = ViewBindings.findChildViewById(rootView, id);
      if (deleteView == null) {
        break missingId;
      }

      id = R.id.drawerFragmentContainer;
      FrameLayout drawerFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (drawerFragmentContainer == null) {
        break missingId;
      }

      // No lookup and no id change happen here, because the root is the drawer.
      // ViewBindings.findChildViewById searches only the root's children, so the root is cast
      // directly instead.
      NoSlideDrawerLayout drawerLayoutFragment = (NoSlideDrawerLayout) rootView;

      id = R.id.shareView;
      ShareOverlayView shareView = ViewBindings.findChildViewById(rootView, id);
      if (shareView == null) {
        break missingId;
      }

      id = R.id.titleAndSidebarFl;
      FrameLayout titleAndSidebarFl = ViewBindings.findChildViewById(rootView, id);
      if (titleAndSidebarFl == null) {
        break missingId;
      }

      id = R.id.titleAndSidebarLayoutFl;
      FrameLayout titleAndSidebarLayoutFl = ViewBindings.findChildViewById(rootView, id);
      if (titleAndSidebarLayoutFl == null) {
        break missingId;
      }

      return new FragmentTitleAndSidebarBinding((NoSlideDrawerLayout) rootView, bottomTabFl,
          bottomTabLayoutIncludeBinding, deleteView, drawerFragmentContainer, drawerLayoutFragment,
          shareView, titleAndSidebarFl, titleAndSidebarLayoutFl);
    }
    // getResourceName turns the stored id into a full name, for example
    // com.hc.intelli_easy:id/shareView, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
