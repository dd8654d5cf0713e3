package com.uservoice.uservoicesdk;

/**
 * A config that speaks for another app (help opened from an apps-help host): updateConfig takes the
 * app's identity from here instead of the calling package.
 */
public interface Henrittable {

    String getPackage();

    String getVersionName();

    String getAPPLabel();

    String getAPPTitle();
}
