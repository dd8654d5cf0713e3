/*
 * A single-line, centred chip whose rounded background is filled with a colour picked by rank from
 * a five-entry palette. A press switches it to the matching lighter colour, and release or cancel
 * switches it back. The colour is written into this view's own mutated copy of the background
 * drawable.
 */
package com.uservoice.uservoicesdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;

public class RoundedCornerTextView extends TextView implements  View.OnTouchListener
{
    private static final String TAG = RoundedCornerTextView.class.getSimpleName();

    /**
     * Entries line up with sClickColor by index, so both arrays must keep the same length and
     * order.
     */
    public static String[] sColor = { "#ea824e", /*orange red*/
                                      "#bf4a8c", /*pink*/
                                      "#a0c640", /*lightgreen*/
                                      "#6195a8", /*various blue*/
                                      "#9177ad" /*purple*/ };

    public static String[] sClickColor = { "#fa925e",       /*bold orange red*/
                                           "#cf5a9c",       /*bold pink*/
                                           "#b0d650",       /*bold lightgreen*/
                                           "#71a5b8",       /*bold various  blue*/
                                           "#a187bd"        /*bold purple*/  };

    private String mText;
    private int mRank;

    public RoundedCornerTextView(Context context, String text, int rank)
    {
        super(context);
        mText = text;
        mRank = rank;
        init();
    }

    private void init()
    {
        setText(mText);
        setTextSize(16);
        setHeight(500);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // setBackgroundColor expects this resource to be a LayerDrawable with a GradientDrawable
        // layer whose id is shape_id.
        setBackgroundResource(R.drawable.rounded_corners);
        this.setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        setOnTouchListener(this);

        setBackgroundColor(false);
    }

    /**
     * The new rank only shows at the next colour update, such as the next touch.
     */
    public void setRank(int rank)
    {
        mRank = rank;
    }

    public void setBackgroundColor(boolean isPress)
    {
        // mutate gives this view its own drawable state, so recolouring does not change other
        // chips that use the same resource.
        LayerDrawable bgDrawable = (LayerDrawable) this.getBackground().mutate();
        GradientDrawable shape =  (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape_id);
        shape.setColor(getColor(isPress));
    }

    private int getColor(boolean isPress)
    {
        // Reduces the stored rank modulo the palette size, so rank 7 becomes 2 and selects
        // "#a0c640", or "#b0d650" when pressed.
        mRank %= sColor.length;
        
        return isPress ? Color.parseColor(sClickColor[mRank]) : Color.parseColor(sColor[mRank]);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN, UP and CANCEL change the color. Returning false lets the click listener still fire.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(false);
                break;
            default:
                break;
        }

        return false;	    	
    }
}
