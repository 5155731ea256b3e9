/*
 * Handles JPush broadcasts by branching on the intent action. Custom messages become a local
 * system notification through showNotification. Opened notifications launch
 * JPushNotifiReceActivity with the original extras. The remaining actions only read their extras
 * into locals. bundleToString writes every extra as a key/value line.
 */
package com.pritarel.ebalance.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.ui.JPushNotifiReceActivity;

public class MyReceiver extends BroadcastReceiver {
    private static final String jpushTag = "JPush";

    public static final String notificationOpenAction = "com.reciver.notification.open";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Each branch matches one exact action string, so any other action falls through and
        // nothing happens.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = extras.getString("cn.jpush.android.REGISTRATION_ID");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            String message = extras.getString("cn.jpush.android.MSG_ID");
            String content = extras.getString("cn.jpush.android.MESSAGE");
            // Custom messages arrive without a system notification of their own, so one is built
            // here; the empty title is not shown because showNotification uses the app name.
            showNotification(context, "", content);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            String notifMsgId = extras.getString("cn.jpush.android.MSG_ID");
            String notifTitle = extras.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            String notifContent = extras.getString("cn.jpush.android.ALERT");
            int notifId = extras.getInt("cn.jpush.android.NOTIFICATION_ID");
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Intent i = new Intent(context, JPushNotifiReceActivity.class);
            // Copies every push extra, such as message id, title and alert, so the opened activity
            // can read them.
            i.putExtras(extras);
            // The context here is a receiver's, not an Activity's, and Android needs this flag to
            // start an activity from outside an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            // Reads false when the extra is absent.
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
        }
    }

    /**
     * Posts an auto-cancelling notification titled with the app name and showing the message text,
     * timestamped now; the title parameter is not read.
     */
    private void showNotification(Context context, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message.equals("") ? "" : message)
                .setSmallIcon(R.mipmap.app_icon)
                .setWhen(System.currentTimeMillis()) // 通知产生的时间，会在通知信息里显示
                .build();
        // Assigning replaces the builder's flags with exactly FLAG_AUTO_CANCEL, so a tap still
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The app-name resource id serves as the notification id, so each new message replaces the
        // previous notification instead of adding another.
        notificationManager.notify(R.string.app_name, notification);
    }

    // 将所有的 intent extra 数据拼接成字符串
    private static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // The notification id and connection flag are stored as int and boolean, so they need
            // typed getters; every other key is read as a string.
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }
}
