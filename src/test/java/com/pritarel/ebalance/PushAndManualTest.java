/*
 * Checks, under Robolectric, how JPush broadcasts become either a notification or a dialog screen,
 * and which documents and page the about and main screens open. Broadcasts go through deliver,
 * which resolves the receiver from the manifest, runs it and then lets its posted work run. Screen
 * checks read what the app started next from the shadow application. The locale test changes
 * qualifiers partway through, so screens started after that point resolve Chinese resources.
 */
package com.pritarel.ebalance;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.ui.AboutUsActivity;
import com.pritarel.ebalance.ui.JPushNotifiReceActivity;
import com.pritarel.ebalance.ui.MainActivity;
import com.pritarel.ebalance.ui.Manual_activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, and the about screen's manuals and company page. */
public class PushAndManualTest extends AppTestBase {

    /** The system's part: hands a JPush broadcast to the receivers the manifest registers for it. */
    private void deliver(Intent intent) throws Exception {
        // Resolving through the package manager checks the manifest's intent filter as well as the
        // receiver class. Exactly one match is required, so a missing or second registration fails
        // here.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        // The receiver is built by reflection from the resolved class name, so it needs a public
        // no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, intent);
        // Ten milliseconds of clock let work the receiver posted to the main looper run before the
        // caller checks.
        advance(10);
    }

    @Test
    public void aCustomMessageBecomesANotification() throws Exception {
        deliver(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.MESSAGE", "新的体重目标提醒"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The title is the fixed app name, and the text is exactly the message extra.
        assertEquals("eBalance", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新的体重目标提醒", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anOpenedNotificationShowsItsDialog() throws Exception {
        deliver(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "活动通知")
                .putExtra("cn.jpush.android.ALERT", "商城新品上架"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The receiver starts the screen from a non-activity context, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Building the screen from the started intent hands it the title and alert extras.
        JPushNotifiReceActivity screen = Robolectric.buildActivity(JPushNotifiReceActivity.class, opened).setup().get();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("商城新品上架", message.getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog also closes the screen that hosts it, so no empty screen is left
        // behind.
        assertTrue(screen.isFinishing());
    }

    private void assertManual(String title, String document) {
        Manual_activity manual = next(Manual_activity.class);
        assertEquals(title, text(manual, R.id.title_title_tv));
        // The expected view text is the document name, then two spaces, then "1/1".
        assertEquals(document + "  1/1", text(manual, R.id.pdfView));
    }

    @Test
    public void aboutAndBmiHintOpenTheManualsForTheLocale() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        click(about, R.id.about_us_manual);
        // In the default locale both about entries open the _EN documents.
        assertManual("用户协议", "serverAgreement_EN.pdf");
        click(about, R.id.about_us_manual_op);
        assertManual("使用说明", "instructions_EN.pdf");
        click(about, R.id.about_us_company);
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(AppUtils.COMPANY_URL, site.getDataString());

        // Qualifiers are set before Main starts, so its resources, and the BMI document it
        // chooses, follow the Chinese locale.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        saveUser("Alice", "55.0", "165");
        MainActivity main = startMain();
        click(main, R.id.user_info_bmi_);
        assertManual("关于BMI", "bmi_info_CN.pdf");
    }
}
