/*
 * Gives typed access to the item_hardware_device layout, with a LinearLayout root holding a device
 * icon, device name, device description, new_tag text and view_detail text. inflate builds the
 * view unattached, adds it to the parent only on request, and hands the root to bind. bind
 * resolves the five children by id in a set order and returns a binding only when all five are
 * found. Otherwise the first absent id is turned into its resource name and thrown in a
 * NullPointerException.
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

public final class ItemHardwareDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceDescription;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView newTag;

  @NonNull
  public final TextView viewDetail;

  private ItemHardwareDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deviceDescription, @NonNull ImageView deviceIcon,
      @NonNull TextView deviceName, @NonNull TextView newTag, @NonNull TextView viewDetail) {
    this.rootView = rootView;
    this.deviceDescription = deviceDescription;
    this.deviceIcon = deviceIcon;
    this.deviceName = deviceName;
    this.newTag = newTag;
    this.viewDetail = viewDetail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHardwareDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout_ attributes are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHardwareDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so layout params are built for it, but attachment is left to the next
    // step so that inflate returns the layout root and not the parent.
    View root = inflater.inflate(R.layout.item_hardware_device, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHardwareDeviceBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // The lookup order only affects the error message. For example, if both device_icon and
    // new_tag are absent, the message names device_icon, because it is checked first.
    missingId: {
      id = R.id.device_description;
      TextView deviceDescription = ViewBindings.findChildViewById(rootView, id);
      if (deviceDescription == null) {
        break missingId;
      }

      id = R.id.device_icon;
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.new_tag;
      TextView newTag = ViewBindings.findChildViewById(rootView, id);
      if (newTag == null) {
        break missingId;
      }

      id = R.id.view_detail;
      TextView viewDetail = ViewBindings.findChildViewById(rootView, id);
      if (viewDetail == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemHardwareDeviceBinding((LinearLayout) rootView, deviceDescription, deviceIcon,
          deviceName, newTag, viewDetail);
    }
    // This line is reached only through a break, so id holds the id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
