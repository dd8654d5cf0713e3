/*
 * Callbacks for reading and replacing a card's background drawable, reading its corner-overlap
 * flag and setting shadow padding.
 */
package android.support.v7.widget;

import android.graphics.drawable.Drawable;

interface CardViewDelegate {
    Drawable getBackground();

    boolean getPreventCornerOverlap();

    void setBackgroundDrawable(Drawable drawable);

    void setShadowPadding(int left, int top, int right, int bottom);
}
