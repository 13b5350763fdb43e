// Stand-in for Flutter Boost's container activity (com.idlefish.flutterboost.containers): a plain Android activity
// whose content view, where Flutter would render, shows the route as text; the intent built by
// CachedEngineIntentBuilder carries the route.
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.util.HashMap;
import java.util.Map;

public class FlutterBoostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView route = new TextView(this);
        route.setGravity(Gravity.CENTER);
        // Only the url extra is read; the params, unique id and background mode that the builder
        // puts in go unused, whereas Flutter Boost's activity passes them to its Flutter
        // container.
        route.setText(getIntent().getStringExtra("url"));
        setContentView(route);
    }

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterBoostActivity> activityClass;
        private boolean destroyEngineWithActivity;
        private String uniqueId;
        private FlutterActivityLaunchConfigs.BackgroundMode backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque;
        private String url;
        private Map<String, Object> urlParams;

        public CachedEngineIntentBuilder(Class<? extends FlutterBoostActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public CachedEngineIntentBuilder destroyEngineWithActivity(boolean destroyEngineWithActivity) {
            this.destroyEngineWithActivity = destroyEngineWithActivity;
            return this;
        }

        public CachedEngineIntentBuilder uniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public CachedEngineIntentBuilder backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public CachedEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public CachedEngineIntentBuilder urlParams(Map<String, Object> params) {
            this.urlParams = params;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                    .putExtra("cached_engine_id", FlutterBoost.ENGINE_ID)
                    .putExtra("destroy_engine_with_activity", destroyEngineWithActivity)
                    .putExtra("background_mode", backgroundMode.name())
                    .putExtra("url", url)
                    .putExtra("url_param", urlParams == null ? null : new HashMap<>(urlParams))
                    .putExtra("unique_id", uniqueId);
        }
    }
}
