/*
 * Lays out "trending search" keywords as tappable coloured chips. A title appears when there is at
 * least one keyword, followed by up to 2 rows, or 3 in wide mode. Each row is a horizontal layout
 * with a weight sum of 3, or 4 in wide mode. Keywords are taken from a copy of the list, and each
 * gets weight 1 if short or 2 if long. A keyword's position in the full list is its rank, which
 * picks the chip colour. Keywords that do not fit in the rows are not shown.
 */
package com.uservoice.uservoicesdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.ArrayList;

public class HotTrendView extends LinearLayout implements View.OnTouchListener
{
	private static final String TAG = HotTrendView.class.getSimpleName();
	
	private Context mContext;
	private boolean mIsWideWidth;
	private static int SHORT_WORD_LENGTH = 14;
	
	//layout weight for per row.
	private int mRowWeight = 3;
	
	private OnClickListener mKeywordClickListener;
	/**
	 * Kept whole while rows are built, because ranks come from indexOf on this list.
	 */
	private ArrayList<String> mHotTrend;
	
	public HotTrendView(Context context, boolean isWideWidth, ArrayList<String> keywords, OnClickListener keyworkClickListener) 
	{
		super(context);
		mContext = context;
		mIsWideWidth = isWideWidth;
		mKeywordClickListener = keyworkClickListener;
		mHotTrend = keywords;
		init();
	}

	public void init()
	{
		LogUtils.d(TAG, "init");
		
		if(mIsWideWidth)
		{
			// Wide mode raises the weight sum from 3 to 4, so rows hold more short chips.
			mRowWeight = 4;
		}
		
		LogUtils.d(TAG, "mRowWeight ", mRowWeight);
		
		this.setOrientation(LinearLayout.VERTICAL);

        addRows();
        
        this.setOnTouchListener(this);
	}

	
	public void updateHotTrend(ArrayList<String> keywords)
	{
		LogUtils.v(TAG, "updateHotTrend");
		
		mHotTrend = keywords;
		removeAllViews();
		addRows();
	}
	
	private void addRows()
	{
		final int rowSize = mIsWideWidth ? 3 : 2;
		if(mHotTrend.size() > 0)
		{
			TextView hotTitle = new TextView(mContext);
			hotTitle.setTextColor(Color.BLACK);
			hotTitle.setText(R.string.trending_searches);
			hotTitle.setTextSize(18);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			float scale = mContext.getResources().getDisplayMetrics().density;
			// Converts 10 dp to pixels, so a density of 2.0 gives a 20 px bottom margin.
			int margin = (int) (10 * scale);
			params.setMargins(0, 0, 0, margin);
			this.addView(hotTitle, params);
		}
		
		// The copy is consumed by addItem, which removes from the front, while mHotTrend keeps
		// every keyword for rank lookup.
		ArrayList<String> keywordsToShow = (ArrayList<String>) mHotTrend.clone();
		for (int count = 0; count < rowSize && keywordsToShow.size() != 0; count++) 
		{
			LinearLayout view = new LinearLayout(mContext);
			view.setOrientation(LinearLayout.HORIZONTAL);

			addItem(view, keywordsToShow);
			
			this.addView(view);

			this.invalidate();
		}
	}
		
	private void addItem(LinearLayout view, ArrayList<String> keywordsToShow) {	
		int remindingRowWeight = mRowWeight;
		view.setWeightSum(mRowWeight);
		// Takes keywords from the front until the row's weight runs out. If the next two together
		// would overflow, the current one takes all that is left, which ends the row. For example,
		// with weight 3 and keywords "a", "b" and a long one: "a" gets 1, "b" gets the remaining 2
		// because 1+2 > 2, and the long keyword starts the next row and takes all 3.
		while(remindingRowWeight > 0 && keywordsToShow.size() > 0)
		{
			int thisItemWeight;
			if(keywordsToShow.size() == 1)
			{
				// The last keyword stretches to fill the rest of the row.
				thisItemWeight = remindingRowWeight;				
			}
			else
			{
				thisItemWeight = getDefaultLayoutWeight(keywordsToShow.get(0));
				int nextItemWeight = getDefaultLayoutWeight(keywordsToShow.get(1));
				
				if((thisItemWeight + nextItemWeight) > remindingRowWeight)
				{
					thisItemWeight = remindingRowWeight;
				}
			}
			
			String keyword = keywordsToShow.get(0);
			
			// indexOf returns the first match, so duplicate keywords share a rank and a colour.
			int rank = mHotTrend.indexOf(keyword);
            RoundedCornerTextView cornerTextView = new RoundedCornerTextView(mContext, keyword, rank);
            cornerTextView.setOnClickListener(mKeywordClickListener);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = thisItemWeight;

			view.addView(cornerTextView, params);
			remindingRowWeight -= thisItemWeight;
			keywordsToShow.remove(0);
		}
	}
	
	private int getDefaultLayoutWeight(String keyword)
	{
		return isKeywordShort(keyword) ? 1 : 2;
	}
	
	private boolean isKeywordShort(String keywords) {
		// Counts bytes in the platform's default charset, not characters, so a multi-byte keyword
		// can count as long with fewer than 14 characters.
		return (keywords.getBytes().length < SHORT_WORD_LENGTH);
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Calls hideIME when a press starts and returns false, so the touch still reaches the chips.
	 */
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    {    
    	boolean ret = false;
    	switch (ev.getAction()) {    			
        	case MotionEvent.ACTION_DOWN:
        		hideIME();
        		break;
    		default:
    			break;
    	}
    	
    	return ret;
    }
	
	private void hideIME()
	{
		
	}
	
	public boolean isEmpty()
	{
		boolean ret;
		if(mHotTrend == null || mHotTrend.size() <= 0)
		{
			ret = true;
		}
		else
		{
			ret = false;
		}
		
		return ret;
	}
}
