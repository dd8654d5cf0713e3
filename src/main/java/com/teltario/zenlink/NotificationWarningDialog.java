/*
 * Shows the warning layout that the notification listener opens when notification permissions are
 * revoked; the cancel button is the only way out, since back presses are swallowed.
 */
package com.teltario.zenlink;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NotificationWarningDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_notification_warning);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // do nothing on back pressed
        return;
    }
}
