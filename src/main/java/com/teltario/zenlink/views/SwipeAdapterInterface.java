/*
 * Maps each adapter position to the layout resource id used for swiping.
 */
package com.teltario.zenlink.views;

public interface SwipeAdapterInterface {
    public int getSwipeLayoutResourceId(int position);
}
