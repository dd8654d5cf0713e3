/*
 * Shows a swipeable three-page tutorial with dot indicators and a skip/done control. onCreate
 * fills lists with the inflated pages through handleIntent, loads the two dot bitmaps, highlights
 * page 0 and only then builds the pager adapter from lists. Each page change calls setCurrentPage,
 * which marks the current dot and turns the label into "done" on the last page. Tapping the text
 * records that the first SD-permission tutorial was seen and finishes with RESULT_OK, and tapping
 * the arrow image moves one page forward.
 */
package com.teltario.zenlink.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.zenlink.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SafTutorialActivity extends ActionBarActivity implements View.OnClickListener {

	// UI
	private RelativeLayout skipButton;
	private TextView skipText;
	private ImageView skipImage;
	/**
	 * Four indicator slots exist while only three pages are added; handleIntent hides the fourth.
	 */
	private ImageView[] progressImages;

	private ViewPager viewPager;
	private SafTutorialViewPagerAdapter adapter;
	private List<View> lists = new ArrayList<View>();

	// Info
	private Bitmap[] mProgressStates;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_saf_tutotial);
		// Must follow setContentView, since it looks up a view in the layout.
		updateColorfulTextView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		if (LayoutUtils.getMode(getApplicationContext()) == 1002)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// UI
		skipButton = (RelativeLayout) findViewById(R.id.saf_tutorial_skip_button);
		skipButton.setOnClickListener(this);
		skipText = (TextView) findViewById(R.id.saf_tutorial_skip_txt);
		skipText.setOnClickListener(this);
		skipImage = (ImageView) findViewById(R.id.saf_tutorial_skip_img);
		skipImage.setOnClickListener(this);

		// The views must be assigned before handleIntent, which sets their visibility.
		progressImages = new ImageView[4];
		progressImages[0] = (ImageView) findViewById(R.id.saf_tutorial_page_img_0);
		progressImages[1] = (ImageView) findViewById(R.id.saf_tutorial_page_img_1);
		progressImages[2] = (ImageView) findViewById(R.id.saf_tutorial_page_img_2);
		progressImages[3] = (ImageView) findViewById(R.id.saf_tutorial_page_img_3);

		// Info
		handleIntent(getIntent());
		// The bitmaps must be loaded before setCurrentPage reads them.
		initProgressStates();
		setCurrentPage(0);

		// The adapter is built after handleIntent has filled lists.
		adapter = new SafTutorialViewPagerAdapter(lists);
		viewPager = (ViewPager) findViewById(R.id.saf_tutorial_guide);

		viewPager.setAdapter(adapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setCurrentPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void updateColorfulTextView() {
		TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
		textViewColorful.setVisibility(View.VISIBLE);

		int statusH = Utils.getStatusBarHeight(this);
		// Zero because the action bar is hidden, so the colored strip covers only the status bar.
		int actionbarH = 0;
		textViewColorful.setHeight(statusH + actionbarH);

		textViewColorful.setBackgroundColor(getResources().getColor(R.color.theme_red));
	}

	private void handleIntent(Intent intent) {
		lists.add(getLayoutInflater().inflate(R.layout.layout_saf_tutorial_step_0, null));
		lists.add(getLayoutInflater().inflate(R.layout.layout_saf_tutorial_step_1, null));
		lists.add(getLayoutInflater().inflate(R.layout.layout_saf_tutorial_step_2, null));

		progressImages[0].setVisibility(View.VISIBLE);
		progressImages[1].setVisibility(View.VISIBLE);
		progressImages[2].setVisibility(View.VISIBLE);
		progressImages[3].setVisibility(View.GONE);
	}

	private void initProgressStates() {
		// Index 0 holds the blue dot for other pages and index 1 the red dot for the current page.
		mProgressStates = new Bitmap[2];

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel instead of four, which is enough for opaque dots.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		try {
			InputStream is_blue = getResources().openRawResource(R.drawable.blue_dot);
			mProgressStates[0] = BitmapFactory.decodeStream(is_blue, null, opt);
			is_blue.close();

			InputStream is_red = getResources().openRawResource(R.drawable.red_dot);
			mProgressStates[1] = BitmapFactory.decodeStream(is_red, null, opt);
			is_red.close();
		} catch (Exception e) {
			// If a decode throws, the remaining entries stay null and those dots show no image.
			e.printStackTrace();
		}
	}

	private void setCurrentPage(int position) {
		if (progressImages != null) {
			for (int i = 0; i < progressImages.length; i++) {
				progressImages[i].setImageBitmap((position == i) ? mProgressStates[1] : mProgressStates[0]);
			}

			// With three pages the last index is 2, where the label becomes "done" and the arrow
			// is hidden.
			if (position == (lists.size() - 1)) {
				skipText.setText(R.string.saf_tutorial_done);
				skipImage.setVisibility(View.INVISIBLE);
			} else {
				skipText.setText(R.string.saf_tutorial_skip);
				skipImage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.saf_tutorial_skip_txt:
			// Writes the flag so isFirstSDPermission returns false from now on.
			SafOperationUtility.saveFirstSDPermission(SafTutorialActivity.this);
			setResult(Activity.RESULT_OK);
			finish();
			break;

		case R.id.saf_tutorial_skip_img:
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			break;
		default:
			break;
		}
	}
}
