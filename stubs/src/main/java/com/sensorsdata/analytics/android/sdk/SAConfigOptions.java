// Stand-in for Sensors Analytics' SAConfigOptions (com.sensorsdata.analytics.android.sdk). Heat maps, page-leave
// timing, the choice of automatic events and the H5 bridge belong to the real SDK's automatic tracking, which this
// stand-in does not do (it records the calls its build plug-in left in the code): those options are taken and not
// used.
package com.sensorsdata.analytics.android.sdk;

public class SAConfigOptions {
    final String serverUrl;
    boolean logEnabled;
    boolean trackAppCrash;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public SAConfigOptions enableHeatMap(boolean enable) {
        return this;
    }

    public SAConfigOptions enableTrackPageLeave(boolean enable, boolean fragment) {
        return this;
    }

    public SAConfigOptions setAutoTrackEventType(int eventType) {
        return this;
    }

    public SAConfigOptions enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public SAConfigOptions enableJavaScriptBridge(boolean enable) {
        return this;
    }

    public SAConfigOptions enableTrackAppCrash() {
        trackAppCrash = true;
        return this;
    }
}
