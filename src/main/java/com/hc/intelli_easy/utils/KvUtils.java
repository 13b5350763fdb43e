/*
 * Looks up a key in the application's manifest meta-data through the context held by
 * GlobalContext, which must be set first.
 */
package com.hc.intelli_easy.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.hc.intelli_easy.init.GlobalContext;

import java.util.List;

/**
 * Push-channel keys, read from the application's manifest meta-data; a key that is not there
 * reads as "".
 */
public class KvUtils {
    public String prefix;
    public String suffix;
    public List<Integer> sorts;

    public String mayGet(String key) {
        try {
            ApplicationInfo info = GlobalContext.getContext().getPackageManager()
                    .getApplicationInfo(GlobalContext.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Any non-null value becomes a string, so an integer entry 123 returns "123"; missing
            // meta-data or a missing key returns "".
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
