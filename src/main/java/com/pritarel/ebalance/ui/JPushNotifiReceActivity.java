/*
 * Shows the title and text of a tapped push notification in an alert dialog over this otherwise
 * bare activity. It reads the JPush title and alert extras from the launching intent. Both dialog
 * buttons and the back key end the activity.
 */
package com.pritarel.ebalance.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.AppManager;

/**
 * 点击通知栏后显示详细内容的页面
 */
public class JPushNotifiReceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jpush_notifi_rece);

        if (getIntent() != null) {
            Bundle mBundle = getIntent().getExtras();
            // Reads the title and alert text by their JPush extra keys. A missing key gives null,
            // which the dialog shows as an empty title or message.
            String title = mBundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            String cont = mBundle.getString("cn.jpush.android.ALERT");
            String ok = getString(R.string.ok);
            String cancel = getString(R.string.cancel);
            // Registers with AppManager before showing the dialog, so the app-wide activity list
            // includes this screen.
            AppManager.getInstance().addActivity(JPushNotifiReceActivity.this);
            AlertDialog.Builder builder = new AlertDialog.Builder(JPushNotifiReceActivity.this);
            builder.setTitle(title);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            // A cancelable dialog can be closed with back or an outside tap without pressing
            // either button.
            builder.setCancelable(true);
            builder.setMessage(cont);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only requests a collection once the activity is torn down; the runtime may ignore it.
        System.gc();
    }

}
