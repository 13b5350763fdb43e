// Stand-in for Sensors Analytics' SensorsDataAutoTrackHelper (com.sensorsdata.analytics.android.autotrack.aop), whose
// calls its build plug-in left in the code: each records an $AppClick event for the view, dialog button or drawer.
package com.sensorsdata.analytics.android.autotrack.aop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsDataAutoTrackHelper {

    /**
     * Records every click once the API is started, with no check of the automatic event types or
     * ignored views that the real SDK applies.
     */
    public static void trackViewOnClick(View view) {
        if (view == null) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        trackClick(view, view.getClass().getSimpleName(), text);
    }

    public static void trackDialog(DialogInterface dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
        trackClick(button, "Dialog", button != null ? button.getText() : String.valueOf(which));
    }

    public static void trackDrawerOpened(View drawerView) {
        trackClick(drawerView, "DrawerLayout", "Open");
    }

    public static void trackDrawerClosed(View drawerView) {
        trackClick(drawerView, "DrawerLayout", "Close");
    }

    private static void trackClick(View view, String elementType, CharSequence content) {
        try {
            // Only type, content, id and screen name go in; the real SDK also adds fields such as
            // $title.
            JSONObject properties = new JSONObject().put("$element_type", elementType);
            if (content != null) properties.put("$element_content", content.toString());
            if (view != null) {
                if (view.getId() != View.NO_ID) {
                    try {
                        properties.put("$element_id", view.getResources().getResourceEntryName(view.getId()));
                    } catch (RuntimeException ignored) {
                    }
                }
                Context context = view.getContext();
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (context instanceof Activity) properties.put("$screen_name", context.getClass().getName());
            }
            SensorsDataAPI.sharedInstance().track("$AppClick", properties);
        } catch (JSONException ignored) {
        }
    }
}
