package com.uservoice.uservoicesdk;

import java.lang.reflect.Method;

/**
 * Reads a platform system property through the hidden android.os.SystemProperties.
 */
class SystemProperties {

    /**
     * Returns "" when the property is unset or cannot be read.
     */
    static String get(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
