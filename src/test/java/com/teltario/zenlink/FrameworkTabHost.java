package com.teltario.zenlink;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep tab specs to themselves and puts each indicator on the
 * TabHost rather than in its TabWidget. These shadows implement nothing, so the framework's TabHost
 * code runs as on a device (robolectric.properties names them).
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
