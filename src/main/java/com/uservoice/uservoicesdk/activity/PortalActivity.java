/*
 * Restores the SDK config before anything else, then picks the theme and colours from the action
 * bar colour. On a fresh start it puts either the contact form or the FAQ tabs into
 * R.id.container. onSaveInstanceState hands the config back to UserVoice so the next onCreate can
 * restore it. New intents and back presses go to the fragment in the container when it is a
 * UserVoiceBaseFragment, and the action bar's home button acts as back.
 */
package com.uservoice.uservoicesdk.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.fragment.ContactFragment;
import com.uservoice.uservoicesdk.fragment.TabPortalCardFragment;
import com.uservoice.uservoicesdk.fragment.UserVoiceBaseFragment;
import com.uservoice.uservoicesdk.util.Utils;

/**
 * The help portal. Intent type "portal" opens the FAQ tabs, "contacts_us" the contact form (its
 * "default_select_catagory_index" extra preselects the feedback type). Screens live in
 * R.id.container; back presses and new intents go to the one shown first.
 */
public class PortalActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first because the theme choice below reads the config.
        UserVoice.onRestoreInstanceState(this, savedInstanceState);
        int color = UserVoice.getConfig().getActionBarColor();
        // As SingleArticleActivity: the dark theme only before Lollipop and with a colour not
        // close to white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !Utils.isSimilarToWhite(color)) {
            setTheme(R.style.uf_UserVoiceSDKTheme);
        } else {
            setTheme(R.style.uf_UserVoiceSDKTheme_Light);
        }
        // The theme and window setup come before super.onCreate and setContentView so that the
        // views are built with them.
        Utils.setupWindowTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uv_activity_uservoice);

        // A near-white colour gives a black background; any other colour is used as is.
        findViewById(R.id.background).setBackgroundColor(Utils.isSimilarToWhite(color) ? Color.BLACK : color);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // From Lollipop on the action bar is white whatever the colour; before that it takes the
        // configured colour.
        getActionBar().setBackgroundDrawable(new ColorDrawable(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Color.WHITE : color));

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment;
            Intent intent = getIntent();
            if ("contacts_us".equals(intent.getType())) {
                // A missing extra passes null rather than an index, so the form can tell no
                // preselection from index 0; the 0 default is never used because hasExtra was
                // checked.
                fragment = ContactFragment.getInstance(intent.hasExtra("default_select_catagory_index")
                        ? intent.getIntExtra("default_select_catagory_index", 0) : null);
            } else {
                fragment = TabPortalCardFragment.getInstance();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserVoice.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // From here on getIntent returns the new intent.
        setIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof UserVoiceBaseFragment) {
            ((UserVoiceBaseFragment) fragment).handleNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment returns true when it consumed the press; only otherwise does the activity
        // pop its back stack or finish.
        if (fragment instanceof UserVoiceBaseFragment && ((UserVoiceBaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through the same path as the back key, so the fragment gets the first
            // chance to handle it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
