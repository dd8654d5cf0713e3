/*
 * Static helper that treats a null collection the same as an empty one.
 */
package com.uservoice.uservoicesdk.util;

import android.widget.Toast;

import java.util.Collection;

public class CommonUtils {

    private static Toast mToast = null;

    public static boolean isCollectionEmpty(Collection<?> collection){
        return collection == null || collection.isEmpty();
    }
}
