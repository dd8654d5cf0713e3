package com.teltario.zenlink.utils;

import android.os.SystemProperties;

/**
 * Access to hidden platform APIs.
 */
public class ReflectionApis {

    /** The system property's value, "" when it is not set (never null). */
    public static String getSystemProperty(String key) {
        return SystemProperties.get(key, "");
    }
}
