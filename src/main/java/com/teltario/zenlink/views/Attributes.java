package com.teltario.zenlink.views;

public class Attributes {
    /**
     * Whether opening one swipe item closes the others.
     */
    public enum Mode {
        /**
         * Opening multiple items will close other opened items
         */
        Single,
        /**
         * You can open multiple items at the same time
         */
        Multiple
    };
}
