/*
 * Answers two questions about the device by reflection and caches each answer in a static field,
 * so the reflection runs at most once per process. getHarmonyVersion reads the system property
 * hw_sc.build.platform.version through android.os.SystemProperties.get. isHarmonyOs calls
 * getOsBrand on the vendor class named in the code and compares the result with "harmony".
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class SysUtils {
    static final String TAG = "SysUtils";

    /**
     * Null until the first call. An absent property is cached as "", so it is not read again.
     */
    private static String HARMONY_OS_VERSION;

    public static String getHarmonyVersion() {
        if(HARMONY_OS_VERSION == null){
            HARMONY_OS_VERSION= getProp("hw_sc.build.platform.version", "");
        }

        Log.d(TAG, "getHarmonyVersion HARMONY_OS_VERSION = " + HARMONY_OS_VERSION);
        return HARMONY_OS_VERSION;
    }


    private static String getProp(String property, String defaultValue) {
        try {
            // get is static, so the receiver that invoke passes is ignored. An empty value and any
            // failure both yield defaultValue.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method mtd = clz.getDeclaredMethod("get", String.class);
            String value = (String) mtd.invoke(clz, property);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }
            return value;
        } catch (Throwable e) {
            Log.e(TAG, "getProp",e);
        }
        return defaultValue;
    }


    /**
     * Holds one of three states: -1 for not yet checked, 0 for no and 1 for yes.
     */
    private static int IS_HARMONY_OS = -1;

    public static boolean isHarmonyOs() {
        if (IS_HARMONY_OS < 0) {
            // Set to 0 before the reflection runs, so a missing class or a null brand, which makes
            // toString throw, is cached as "no" and never retried.
            IS_HARMONY_OS = 0;
            try {
                Class<?> clz = Class.forName("com.huawei.system.BuildEx");
                Method method = clz.getMethod("getOsBrand");
                Object osBrand = method.invoke(clz);
                if ("harmony".equalsIgnoreCase(osBrand.toString())) {
                    IS_HARMONY_OS = 1;
                }
            } catch (Throwable e) {
            }
        }
        Log.d(TAG,"isHarmonyOs IS_HARMONY_OS = " + IS_HARMONY_OS);
        return IS_HARMONY_OS == 1;
    }
}
