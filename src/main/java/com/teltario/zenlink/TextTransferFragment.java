/*
 * Shows transferred text as a card list that a cursor loader reads from the text-transfer
 * database, and lets the user open an item's detail, start a new text, and resend, retitle or
 * delete items. The database is opened in onCreate or onStart and closed in onStop. Each reload
 * restarts loader 0, and onLoadFinished swaps the new cursor into the card adapter. While the
 * fragment is resumed, a broadcast receiver reloads the list on update broadcasts and, on
 * clipboard copies with owner 0, may fade in a tutorial bar; the bar's two buttons write
 * preferences and animate it away.
 */
package com.teltario.zenlink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.azure.TextTransferItem;
import com.teltario.zenlink.ga.GoogleAnalyticsBase;
import com.teltario.zenlink.history.ShareLinkAbstractCursorLoader;

/**
 * Serves as its own loader callback, click listener and card-adapter callback, so the adapter's
 * delete, resend, retitle, detail and reload requests all arrive at this instance.
 */
public class TextTransferFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener, CardStyleAdapter.AdapterInterface {

	private Context mContext;
	/**
	 * Set in onAttach and used without null checks by later lifecycle methods, so the host must
	 * implement the interface before anything else runs.
	 */
	private OnUpdateMainUIActionListener mCallback;
	/**
	 * Assigned in onActivityCreated and read in onResume, which relies on that order.
	 */
	private ShareLinkActivity mActivity;

	private FragmentManager mFM;

	/**
	 * Set to null in onStop and rebuilt in onStart, so deleteItem and updateTitle check for null
	 * and do nothing while the fragment is stopped.
	 */
	private TextTransferDB mTextTransferDB; // Database for saving transferred text

	private View mContentView;
	private TextView mEmptyView;
	private ListView mTextTransferredListView;
	private CardStyleAdapter mCSAdapter;

	private LinearLayout mTutorialBar;
	private TextView mInstruction;
	private TextView mAutoCopyNo;
	private TextView mAutoCopyYes;

	private LinearLayout mNewTaskView;
	private ImageView mNewTaskButton;

	private ActionBar mActionBar;
	private SharedPreferences mPrefs;

	private GoogleAnalyticsBase mAnalyticsBase;

	public static long sSelectedId;

	/**
	 * Fails early with a ClassCastException that carries the host's toString when the host lacks
	 * the callback interface.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;

		// Make sure the host implements OnUpdateMainUIActionListener
		// before any operation here
		try {
			mCallback = (OnUpdateMainUIActionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnUpdateMainActionListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextTransferDB = new TextTransferDB(mContext);
		// The same preferences file is opened again by name in sendDAUEvent.
		mPrefs = mContext.getApplicationContext().getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
		
		mAnalyticsBase = new GoogleAnalyticsBase(new Handler(), mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_text_transfer, container, false);
		initContentView();
		return mContentView;
	}

	private void initContentView() {
		mEmptyView = (TextView) mContentView.findViewById(android.R.id.empty);

		mTextTransferredListView = (ListView) mContentView.findViewById(R.id.listview_text_transfer);

		// The adapter starts with no cursor and gets its rows only when onLoadFinished swaps one
		// in.
		mCSAdapter = new CardStyleAdapter(mContext, null, true, this);
		mTextTransferredListView.setAdapter(mCSAdapter);

		View listHeader = new View(mContext);
		// Adding a header shifts the positions passed to onItemClick by one, so position 0 is the
		// header.
		mTextTransferredListView.addHeaderView(listHeader);
		
		View listFooter = new View(mContext);
		// The blank footer adds listview_footer_area of empty height after the last card.
		listFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.listview_footer_area)));
		mTextTransferredListView.addFooterView(listFooter);
		
		// The empty view shows whenever the adapter reports no rows, including before the first
		// load.
		mTextTransferredListView.setEmptyView(mEmptyView);
		mTextTransferredListView.setOnItemClickListener(this);
		
		// The view has just been inflated, so there are no children yet: getChildAt(0) is null and
		// the offset falls back to 0.
		mTextTransferredListView.setSelectionFromTop(mTextTransferredListView.getFirstVisiblePosition(),
				(mTextTransferredListView.getChildAt(0) == null) ? 0 : mTextTransferredListView.getChildAt(0).getTop());

		mTutorialBar = (LinearLayout) mContentView.findViewById(R.id.linear_layout_tutorial_bar);

		mInstruction = (TextView) mContentView.findViewById(R.id.tutorial_bar_instruction);

		mAutoCopyYes = (TextView) mContentView.findViewById(R.id.tutorial_bar_auto_copy_yes);
		mAutoCopyYes.setOnClickListener(this);

		mAutoCopyNo = (TextView) mContentView.findViewById(R.id.tutorial_bar_auto_copy_no);
		mAutoCopyNo.setOnClickListener(this);

		mNewTaskView = (LinearLayout) mContentView.findViewById(R.id.new_text_task_layout);

		mNewTaskButton = (ImageView) mContentView.findViewById(R.id.new_text_task_button);
		mNewTaskButton.setOnClickListener(this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are optional and are only logged.
		if (getArguments() != null) {
			Log.d("TextTransferFragment", "onActivityCreated authenticated: " + getArguments().getBoolean( "authenticated", false ));
		}
		mActivity = (ShareLinkActivity) getActivity();
		mFM = getFragmentManager();
		mCallback.displayTab(true);
		mCallback.displayActionBar(false);
		mCallback.hideSoftInput();
		mCallback.setTabBadge(0);
		// Both values are reset to 0 each time the hosting activity is created with this fragment;
		// commit writes them synchronously.
		mPrefs.edit().putInt("debug_mode", 0).commit();
		mPrefs.edit().putInt("text_transfer_badge", 0).commit();

		// onLoadFinished swaps the loaded cursor into mCSAdapter.
		getLoaderManager().initLoader(0, null, this);

	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Reopens the database that onStop closed, so a fragment coming back from the stopped
		// state can load and edit again.
		if (mTextTransferDB == null) {
			mTextTransferDB = new TextTransferDB(mContext);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Records this fragment's tag as the one to start on.
		mPrefs.edit().putString("initial_fragment", "tag_text_transfer").commit();

		// Cached here for showDetail, which skips its action-bar changes while this is null.
		mActionBar = mActivity.getSupportActionBar();
		// Restarting the loader picks up any rows changed while the fragment was not resumed.
		reload();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.teltario.zenlink.texttransferupdate");
		intentFilter.addAction("com.teltario.zenlink.copytoclipboard");
		// Registered here and unregistered in onPause, so the receiver only runs while the
		// fragment is resumed.
		mContext.registerReceiver(mReceiver, intentFilter);
		
		sendDAUEvent(mContext);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public int deleteItem(TextTransferItem ttItem) {

		int deleteRow = 0;

		if (mTextTransferDB != null) {
			deleteRow = mTextTransferDB.deleteData(ttItem);
			Log.w("TextTransferFragment", "delete " + deleteRow + " column");

		}

		return deleteRow;
	}

	@Override
	public void resendItem(TextTransferItem ttItem) {
		mCallback.onResendRequest(ttItem);

	}
	
	@Override
	public void updateTitle(TextTransferItem ttItem) {
		
		if (mTextTransferDB != null) {
			mTextTransferDB.updateHistory(ttItem);
			reload();
		}
	}

	@Override
	public void showDetail(TextTransferItem ttItem) {
		Log.w("TextTransferFragment", "showDetail ");
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		// Popping by name with flags 0 removes entries above that named entry and returns true if
		// anything was popped.
		boolean await = fm.popBackStackImmediate(TextTransferDetail.class.getName(), 0);
		int backStack = fm.getBackStackEntryCount();

		mCallback.displayTab(false);

		mNewTaskButton.setEnabled(false);

		Bundle textDetailArgs = new Bundle();
		textDetailArgs.putString("item_title", ttItem.title);
		textDetailArgs.putString("item_text_detail", ttItem.text);

		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeAsUpIndicator(R.drawable.sharelink_title_back_icon_n);
		}

		// If anything was popped, a fragment with that tag exists, or the back stack has any
		// entry, it only pops back to the named entry and adds no new detail. Otherwise it slides
		// in a new detail with the title and text and pushes it under the class name, so later
		// pops can find it.
		if (await || fm.findFragmentByTag(TextTransferDetail.class.getName()) != null || backStack != 0) {
			fm.popBackStackImmediate(TextTransferDetail.class.getName(), 0);
		} else {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
			fragmentTransaction.replace(R.id.fragmentContainerMainActivity, Fragment.instantiate(mContext, TextTransferDetail.class.getName(), textDetailArgs), "tag_text_transfer_detail");
			fragmentTransaction.addToBackStack(TextTransferDetail.class.getName());
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.tutorial_bar_auto_copy_yes:

				// Turns auto-copy on and marks the tutorial as done, so checkAndSpawnTutorial will
				// not show the bar again.
				mPrefs.edit().putBoolean("auto_copy", true).commit();
				mPrefs.edit().putBoolean("text_transfer_tutorial_copy", false).commit();

				AnimatorSet setSwapOut = new AnimatorSet();

				// Full sequence: after 10 ms the bar slides up 48dp over 500 ms. Its text then
				// changes and the buttons hide. After 300 ms more it slides back over 500 ms.
				// After 4000 ms it fades over 450 ms and is finally hidden, about 5760 ms in all.
				ObjectAnimator animSwapOut = ObjectAnimator.ofFloat(mTutorialBar, "translationY", -getResources().getDimensionPixelSize(R.dimen.forty_eight_dp));

				animSwapOut.setDuration(500);
				setSwapOut.play(animSwapOut).after(10);

				setSwapOut.start();

				// The end callback comes on a later frame, so a listener added just after start
				// still receives it.
				setSwapOut.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {

						mInstruction.setText(R.string.str_copy_text_auto_enable);
						mAutoCopyYes.setVisibility(View.GONE);
						mAutoCopyNo.setVisibility(View.GONE);

						AnimatorSet setSwapY = new AnimatorSet();  // Activate animation

						ObjectAnimator animSwapIn = ObjectAnimator.ofFloat(mTutorialBar, "translationY", 0);

						animSwapIn.setDuration(500);
						setSwapY.play(animSwapIn).after(300);

						setSwapY.start();
						setSwapY.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {

								AnimatorSet setFade = new AnimatorSet();

								ObjectAnimator animFadeout = ObjectAnimator.ofFloat(mTutorialBar, "alpha", 1.0f, 0.0f);

								animFadeout.setDuration(450);
								setFade.play(animFadeout).after(4000);

								setFade.start();
								// The faded bar gives its row back to the card list.
								setFade.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										mTutorialBar.setVisibility(View.GONE);
									}
								});
							}
						});
					}
				});
				break;

			case R.id.tutorial_bar_auto_copy_no:

				// Only marks the tutorial as done; auto_copy keeps its current value.
				mPrefs.edit().putBoolean("text_transfer_tutorial_copy", false).commit();

				AnimatorSet setSwapOut2 = new AnimatorSet();

				ObjectAnimator animSwapOut2 = ObjectAnimator.ofFloat(mTutorialBar, "translationY", -getResources().getDimensionPixelSize(R.dimen.forty_eight_dp));

				animSwapOut2.setDuration(500);
				setSwapOut2.play(animSwapOut2).after(10);

				setSwapOut2.start();
				setSwapOut2.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {

						// The bar is hidden as soon as it has slid out of view.
						mTutorialBar.setVisibility(View.GONE);

						AnimatorSet setSwapY2 = new AnimatorSet();

						ObjectAnimator animSwapIn2 = ObjectAnimator.ofFloat(mTutorialBar, "translationY", 0);

						animSwapIn2.setDuration(500);
						setSwapY2.play(animSwapIn2).after(10);
					}
				});

				break;

			case R.id.new_text_task_button:

				Log.w("TextTransferFragment", "new task");
				// Disables the tabs and the list while the new-text screen covers this one. The
				// back stack entry has no name, so back returns here.
				mCallback.displayTab(false);
				mTextTransferredListView.setEnabled(false);

				FragmentTransaction ft = mFM.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up, R.anim.slide_in_down, R.anim.slide_out_down);
				ft.replace(R.id.fragmentContainerMainActivity, new NewTextFragment(), "tag_new_text");
				ft.addToBackStack(null);
				ft.commit();

				break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}

	/**
	 * Pairs with the registration in onResume; unregistering a receiver that was never registered
	 * would throw.
	 */
	@Override
	public void onPause() {
		super.onPause();

		mContext.unregisterReceiver(mReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Closing the database and clearing the field is what deleteItem, updateTitle and onStart
		// test for.
		if (mTextTransferDB != null) {
			mTextTransferDB.close();
			mTextTransferDB = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clearing the adapter makes later loader callbacks skip their swap through their null
		// checks.
		if (mCSAdapter != null) {
			mCSAdapter = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Handles only the two actions registered in onResume.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			switch (action) {

				case "com.teltario.zenlink.texttransferupdate":
					reload();
					break;

				case "com.teltario.zenlink.copytoclipboard":

					// A missing extra reads as 0, so a copy broadcast without the extra also runs
					// the tutorial check.
					int owner = intent.getIntExtra("extra_text_item_owner", 0);

					if (owner == 0) {
						checkAndSpawnTutorial();
					}
					break;
			}
		}
	};

	/**
	 * Shows the bar only while the tutorial flag is still true (its default) and auto-copy is off.
	 * After a 1000 ms delay the bar fades in over 800 ms.
	 */
	private void checkAndSpawnTutorial() {

		if (mPrefs.getBoolean("text_transfer_tutorial_copy", true) && !mPrefs.getBoolean("auto_copy", false)) {
			Log.w("TextTransferFragment", "show auto copy instruction");

			mTutorialBar.setVisibility(View.VISIBLE);

			AnimatorSet setFade = new AnimatorSet();  // Activate animation
			ObjectAnimator animFadein = ObjectAnimator.ofFloat(mTutorialBar, "alpha", 0f, 1f);

			animFadein.setDuration(800);
			setFade.play(animFadein).after(1000);

			setFade.start();
		}
	}
	
	/**
	 * Sends at most one event per distinct date string: today's string is saved before the event
	 * is sent, so further resumes on the same day send nothing.
	 */
	public void sendDAUEvent(Context context) {

		SharedPreferences settings = context.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();

		String todayString = GoogleAnalyticsBase.getDate();
		String lastUsedDate = settings.getString("dau_text_transfer", "");

		Log.w("TextTransferFragment", "Last used date is " + lastUsedDate + ", today is " + todayString);

		if (!todayString.equals(lastUsedDate)) {

			prefsEditor.putString("dau_text_transfer", todayString);
			prefsEditor.commit();
			mAnalyticsBase.sendEvents(context, "TextTransferFragment", "Text transfer", "Daily Active User", null, null);

		}

	}

	/*  =======================================  */
	/*            Load text transfer             */
	/*  =======================================  */
	@Override
	public void reload() {
		// restartLoader drops the previous loader and calls onCreateLoader again, so the new
		// loader uses the current database reference.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader keeps the database reference it was built with.
		return new TextTransferCursorLoader(mContext, mTextTransferDB);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && mCSAdapter != null) {
			mCSAdapter.swapCursor(cursor);
			// The list should now be shown.
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's hold on the old cursor when the loader is reset.
		if (mCSAdapter != null) {
			mCSAdapter.swapCursor(null);
		}
	}

	/**
	 * Being static, the loader holds no reference to the fragment; it runs getAll on the loader's
	 * background thread.
	 */
	private static final class TextTransferCursorLoader extends ShareLinkAbstractCursorLoader {
		private TextTransferDB mHelper;

		public TextTransferCursorLoader(Context context, TextTransferDB ttDB) {
			super(context);
			mHelper = ttDB;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = mHelper.getAll();
			if (cursor != null) {
				// Ensure the cursor window is filled.
				cursor.getCount();
			}
			return cursor;
		}
	}
}
