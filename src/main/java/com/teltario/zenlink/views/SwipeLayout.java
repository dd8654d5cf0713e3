/*
 * Drives a sideways drag of the last child with ViewDragHelper, clamped between 0 and minus the
 * bottom view's width. Drags, releases and open or close calls all move the surface and report its
 * left offset to dispatchSwipeEvent. That method turns offsets into Close, Middle and Open states
 * and fires the listener callbacks for each transition. onLayout places the bottom view at the
 * right edge and restores the saved offset, so a relayout does not snap an open row shut. Until
 * addDrag supplies a bottom view, touches are handled by FrameLayout as usual.
 */
package com.teltario.zenlink.views;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose surface (the last child) slides sideways to reveal the bottom view given to addDrag.
 * Swipe listeners hear the start, progress, end and release of every open and close.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        /** The bottom view stays in place under the sliding surface. */
        LayDown
    }

    public enum DragEdge {
        Right
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    /**
     * Derived only from the surface offset in dispatchSwipeEvent; the change between the old and
     * new value decides which callbacks fire.
     */
    private enum Status { Open, Close, Middle }

    private final ViewDragHelper mDragHelper;
    private final List<SwipeListener> mListeners = new ArrayList<>();
    private ShowMode mShowMode = ShowMode.LayDown;
    private View mBottomView;
    private Status mStatus = Status.Close;
    // Surface offset kept across layout passes; 0 is closed, minus the bottom width is open.
    private int mSurfaceLeft;
    /**
     * Set when open is asked for before layout; onLayout consumes it once the bottom view has a
     * width.
     */
    private boolean mOpenOnLayout;

    /**
     * Advances a running settle one frame at a time and reposts itself until ViewDragHelper
     * reports the motion done.
     */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            if (mDragHelper.continueSettling(true)) {
                postOnAnimation(this);
            }
        }
    };

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the surface can be grabbed, and nothing at all before addDrag.
                return mBottomView != null && child == getSurfaceView();
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                // Keep the list from scrolling while a row is dragged sideways.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A non-zero range lets ViewDragHelper treat horizontal moves as drags.
                return getDragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps left within minus the width and 0: with a bottom view 120 wide, a drag to
                // -200 stops at -120 and a drag right to 30 stops at 0.
                return Math.max(-getDragDistance(), Math.min(0, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Saved so that onLayout can put the surface back at the same offset.
                mSurfaceLeft = left;
                dispatchSwipeEvent(left, top);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Iterating a copy lets a listener add or remove listeners inside the callback
                // without breaking the loop.
                for (SwipeListener l : new ArrayList<>(mListeners)) {
                    l.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                // A leftward fling opens and a rightward one closes; with no velocity the row
                // opens past half: width 120 and left -70 opens, -50 closes.
                boolean open = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < -getDragDistance() / 2);
                // settleCapturedViewAt returns true while motion remains, so mSettle keeps
                // stepping it.
                if (mDragHelper.settleCapturedViewAt(open ? -getDragDistance() : 0, releasedChild.getTop())) {
                    postOnAnimation(mSettle);
                }
            }
        });
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    public void addDrag(DragEdge edge, View bottomView) {
        // Only one bottom view is kept; a later call replaces the earlier one.
        mBottomView = bottomView;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void open(boolean smooth) {
        if (getDragDistance() == 0) {
            // Not laid out yet: open as soon as the sizes are known.
            mOpenOnLayout = true;
        } else {
            slideTo(-getDragDistance(), smooth);
        }
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        // Cancels a pending open so a row closed before layout does not open later.
        mOpenOnLayout = false;
        slideTo(0, smooth);
    }

    private View getSurfaceView() {
        // The last child is drawn on top, so it serves as the surface; the bottom view comes
        // before it.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int getDragDistance() {
        // Also 0 while the bottom view has not been laid out, which open uses to tell that layout
        // has not happened yet.
        return mBottomView == null ? 0 : mBottomView.getWidth();
    }

    private void slideTo(int left, boolean smooth) {
        View surface = getSurfaceView();
        // Returns when the surface is already at the target both on screen and in mSurfaceLeft, so
        // a no-op fires no listener events.
        if (surface == null || mBottomView == null || (surface.getLeft() == left && mSurfaceLeft == left)) {
            return;
        }
        if (smooth) {
            // The slide moves through onViewPositionChanged, so mSurfaceLeft and the events follow
            // it frame by frame.
            if (mDragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
                postOnAnimation(mSettle);
            }
        } else {
            // Stops any running settle so it cannot move the surface after the jump.
            mDragHelper.abort();
            // offsetLeftAndRight takes a delta, so the difference to the target is passed: closing
            // from -120 shifts by 120.
            surface.offsetLeftAndRight(left - surface.getLeft());
            mSurfaceLeft = left;
            dispatchSwipeEvent(left, surface.getTop());
        }
    }

    private void dispatchSwipeEvent(int left, int top) {
        // With a width of 120: left 0 is Close, -120 is Open, -40 is Middle.
        Status status = left == 0 ? Status.Close
                : (left == -getDragDistance() ? Status.Open : Status.Middle);
        Status previous = mStatus;
        mStatus = status;
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            // A jump from Close straight to Open fires onStartOpen, onUpdate and onOpen in that
            // order.
            if (previous == Status.Close && status != Status.Close) {
                l.onStartOpen(this);
            } else if (previous == Status.Open && status != Status.Open) {
                l.onStartClose(this);
            }
            l.onUpdate(this, left, top);
            if (status == Status.Open && previous != Status.Open) {
                l.onOpen(this);
            } else if (status == Status.Close && previous != Status.Close) {
                l.onClose(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places the children first; the bottom view and the surface are then moved
        // from there.
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        // The surface equals the bottom view when that is the only child, leaving nothing to slide
        // over it.
        if (surface == null || mBottomView == null || surface == mBottomView) {
            return;
        }
        // LayDown: the bottom view sits at the right edge under the surface.
        int width = right - left;
        mBottomView.layout(width - mBottomView.getMeasuredWidth(), mBottomView.getTop(),
                width, mBottomView.getBottom());
        // Reapplies the saved offset, since the layout pass above put the surface back at its
        // layout position.
        surface.offsetLeftAndRight(mSurfaceLeft - surface.getLeft());
        if (mOpenOnLayout && getDragDistance() > 0) {
            mOpenOnLayout = false;
            // Not smooth, so a row asked to open before layout appears open without animating.
            slideTo(-getDragDistance(), false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Lets ViewDragHelper take the gesture from child views once it detects a drag.
        return mBottomView != null && mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mBottomView == null) {
            return super.onTouchEvent(ev);
        }
        mDragHelper.processTouchEvent(ev);
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }
}
