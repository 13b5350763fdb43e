// Stand-in for Flutter Boost's container fragment (com.idlefish.flutterboost.containers): a plain AndroidX fragment
// whose view is an empty frame where Flutter would render, opaque or see-through as getTransparencyMode says.
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;

import java.util.Map;

public class FlutterBoostFragment extends Fragment {

    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }

    public TransparencyMode getTransparencyMode() {
        return TransparencyMode.transparent;
    }

    public Activity getContextActivity() {
        return getActivity();
    }

    public void finishContainer(Map<String, Object> result) {
        Activity activity = getContextActivity();
        // The result map is dropped, and the host activity is finished with no activity result
        // set; Flutter Boost's fragment hands the result back to the page that opened it.
        if (activity != null) activity.finish();
    }

    public String getCachedEngineId() {
        return FlutterBoost.ENGINE_ID;
    }

    public boolean shouldDestroyEngineWithHost() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        if (getTransparencyMode() == TransparencyMode.opaque) view.setBackgroundColor(Color.WHITE);
        return view;
    }
}
