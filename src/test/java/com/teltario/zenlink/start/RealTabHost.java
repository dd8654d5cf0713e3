package com.teltario.zenlink.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and puts no indicator into the
 * TabWidget; the main screen hides and shows its tabs through the TabWidget's children. These
 * shadows implement nothing, so TabHost and its TabSpec run the framework's code (both are named
 * in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
