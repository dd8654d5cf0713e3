/*
 * Displays a long text page, either the open-source licenses or the end-user license agreement,
 * chosen by the integer extra "infoType". The text is shown in a single TextView that turns web
 * addresses and email addresses into tappable links. The action bar's up button pops the fragment
 * back stack if it has entries, and otherwise closes the activity.
 */
package com.teltario.zenlink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.Utils;

public class EULAActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra reads as 0, which selects the open-source licenses; 1 and every other
        // value select the EULA.
        int infoType = intent.getIntExtra("infoType", 0);
        String info = null;
        String title = null;

        switch (infoType){
            case 0:
                info = getResources().getString(R.string.open_source_licenses_content);
                title = getResources().getString(R.string.open_source_licenses);
                break;
            case 1:
                info = getResources().getString(R.string.eula_content);
                title = getResources().getString(R.string.eula);
                break;
            default:
                info = getResources().getString(R.string.eula_content);
                title = getResources().getString(R.string.eula);
                break;
        }

        initLayout(title, info);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()){
            case android.R.id.home:
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    finish();
                }
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    private void initLayout(String title, String info) {

        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.eula_activity, null);
        TextView textView = (TextView) layout.findViewById(R.id.clauseContent);
        // The title and body go into the same view, separated by blank lines, after a leading
        // newline.
        textView.setText("\n" + title + "\n\n" + info);

        // Applied after setText, so the text is linkified as it is assigned.
        textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        setContentView(layout);

        // When LayoutUtils.getMode reports 1002 the screen is locked to portrait; otherwise the
        // system picks the orientation.
        if(LayoutUtils.getMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeAsUpIndicator(R.mipmap.back);
            actionBar.setLogo(R.mipmap.back);
            // The bar's title is always the "about" string; the page's own title appears inside
            // the text instead.
            actionBar.setTitle(getString(R.string.about));
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w("EULA", "can't get action bar");
        }

        TextView actionbarSpace = (TextView) findViewById(R.id.actionbar_space);
        int statusH = Utils.getStatusBarHeight(this);
        int actionbarH = Utils.getActionBarHeight(EULAActivity.this);
        // The spacer is as tall as the status bar and action bar combined, so the text starts
        // below the bar, which is drawn on top of the layout.
        actionbarSpace.setHeight(statusH + actionbarH);
        actionbarSpace.setBackgroundColor(getResources().getColor(R.color.colorActionBar));
    }
}
