/*
 * Opens the UserVoice feedback screen whenever this receiver gets a broadcast, whatever the intent
 * holds. Each call sets UserVoice up again with the app's primary colour and catalog name, then
 * launches it.
 */
package com.teltario.zenlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.uservoice.uservoicesdk.NewConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

public class FeedbackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both values are read before the anonymous config is built, because its methods return
        // these captured finals.
        final String catalogName = context.getResources().getString(R.string.app_catalog_name);
        final int color = context.getResources().getColor(R.color.colorPrimary);

        NewConfigInterface configInterface = new NewConfigInterface() {
            @Override
            public int getTopicID() {
                // Returns 0 here and in getForumID; these are the values given to UserVoice.
                return 0;
            }

            @Override
            public int getForumID() {
                return 0;
            }

            @Override
            public int getPrimaryColor() {
                return color;
            }

            @Override
            public String getAppCatalogName() {
                return catalogName;
            }
        };
        // init must run before launchUserVoice; it is done on every broadcast, so the settings
        // always reflect the current resources.
        UserVoice.init(configInterface, context);
        UserVoice.launchUserVoice(context);
    }
}
