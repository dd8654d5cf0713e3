package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.widget.Toast;

import com.uservoice.uservoicesdk.R;

/**
 * Thanks the user once they come back from rating the app in the store.
 */
public class HudToastAnimation implements Runnable {

    private final Context mContext;

    public HudToastAnimation(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        Toast.makeText(mContext, R.string.uf_sdk_rate_us_thanks, Toast.LENGTH_LONG).show();
    }
}
