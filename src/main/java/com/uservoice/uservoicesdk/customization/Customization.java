/*
 * Reports whether the support feedback package is installed, using the shared package-lookup
 * helper.
 */
package com.uservoice.uservoicesdk.customization;

import android.content.Context;

import com.uservoice.uservoicesdk.util.Utils;

public class Customization {


    public static boolean isAsusSupportInstalled(Context context) {
        if (Utils.isPackageInstalled("com.teltario.userfeedback", context)) {
            return true;
        }
        return false;
    }
}
