/*
 * Wraps the views of the activity_test_scan layout, a LinearLayout holding an EditText, a
 * RecyclerView and a TextView, in one object with typed fields. Both inflate overloads build the
 * view tree and hand it to bind. bind looks up each child by id in a fixed order and returns a
 * binding only when all three are found. bind can also be called directly on a tree that was
 * inflated elsewhere.
 */
package com.hc.intelli_easy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hc.intelli_easy.R;

public final class ActivityTestScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etScanDevices;

  @NonNull
  public final RecyclerView rvDevices;

  @NonNull
  public final TextView tvScanStatus;

  private ActivityTestScanBinding(@NonNull LinearLayout rootView, @NonNull EditText etScanDevices,
      @NonNull RecyclerView rvDevices, @NonNull TextView tvScanStatus) {
    this.rootView = rootView;
    this.etScanDevices = etScanDevices;
    this.rvDevices = rvDevices;
    this.tvScanStatus = tvScanStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestScanBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root comes back detached, and the caller must add
    // getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToParent is false lets the inflater use the parent's layout
    // params without adding the view, so the explicit add below happens at most once.
    View root = inflater.inflate(R.layout.activity_test_scan, parent, false);
    if (attachToParent) {
      // The parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestScanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.et_scan_devices;
      EditText etScanDevices = ViewBindings.findChildViewById(rootView, id);
      if (etScanDevices == null) {
        break missingId;
      }

      id = R.id.rv_devices;
      RecyclerView rvDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvDevices == null) {
        break missingId;
      }

      id = R.id.tv_scan_status;
      TextView tvScanStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvScanStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout.
      return new ActivityTestScanBinding((LinearLayout) rootView, etScanDevices, rvDevices,
          tvScanStatus);
    }
    // The id still holds the lookup that failed, and getResourceName turns it into a readable
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
