/*
 * Hooks CursorAdapter's getView so that each row's SwipeLayout closes at once when its view is
 * recycled. Each layout is registered once, with a listener that, in Single mode, closes every
 * other known row when one starts opening. Subclasses still build and bind rows through
 * CursorAdapter's newView and bindView, and give the SwipeLayout's id through
 * getSwipeLayoutResourceId.
 */
package com.teltario.zenlink.views;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor adapter whose rows hold a SwipeLayout (found by getSwipeLayoutResourceId). In Single
 * mode opening one row closes the others, and a recycled row comes back closed.
 */
public abstract class CursorSwipeAdapter extends CursorAdapter implements SwipeAdapterInterface {

    private Attributes.Mode mMode = Attributes.Mode.Single;
    /**
     * Every SwipeLayout this adapter has handed out; entries are only ever added, so recycled rows
     * stay listed and keep receiving close calls.
     */
    private final List<SwipeLayout> mLayouts = new ArrayList<>();

    protected CursorSwipeAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // Closed without animation before binding, so a row reused for another cursor position
            // does not show the previous item's open state.
            SwipeLayout recycled = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            if (recycled != null) {
                recycled.close(false);
            }
        }
        View v = super.getView(position, convertView, parent);
        final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        // The contains check keeps a recycled row from getting a second listener, which would run
        // the close loop twice for each open.
        if (swipeLayout != null && !mLayouts.contains(swipeLayout)) {
            mLayouts.add(swipeLayout);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // The row being opened is skipped and the rest animate shut; close on an
                    // already closed row returns at once in slideTo, so only open rows move.
                    if (mMode == Attributes.Mode.Single) {
                        for (SwipeLayout other : mLayouts) {
                            if (other != layout) {
                                other.close();
                            }
                        }
                    }
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });
        }
        return v;
    }
}
