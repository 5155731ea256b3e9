/*
 * Shows the installed app version and sends taps on five about-us rows to other screens. xUtils
 * annotations bind the version label and one click handler to the layout views. Both manual rows
 * open the same PDF viewer screen with a title and a file name chosen by locale. The company row
 * hands a fixed URL to whatever app handles viewing it.
 */
package com.pritarel.ebalance.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.image.ServerConfig;
import com.pritarel.ebalance.image.AppUtils;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class AboutUsActivity extends BaseActivity {
    @ViewInject(R.id.soft_name_verson_tv)
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }

    @Override
    public void initViews() {
        setTitleRes(R.string.slidemenu_about_us);
    }

    @Override
    public void initData() {
        try {
            // Queries the package manager for this app's own package with no extra flags, which is
            // enough to get versionName.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // For example, a versionName of 1.2.0 is shown as "V 1.2.0".
            versionText.setText("V " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and the label keeps its layout text.
            e.printStackTrace();
        }
    }

    @Override
    public void initListeners() {

    }

    /**
     * xUtils routes clicks on all five ids to this private method, which then branches on the
     * clicked view's id.
     */
    @Event({R.id.about_us_mobile_shop, R.id.about_us_manual, R.id.about_us_manual_op, R.id.about_us_feedback
            , R.id.about_us_company})
    private void onTestClick(View v) {
        switch (v.getId()) {
            case R.id.about_us_mobile_shop:
                Intent intent = new Intent(this, ShopActivity.class);
                // The shop URL is the ServerConfig base URL with the online-shop path resource
                // appended.
                intent.putExtra("url", ServerConfig.getBaseUrl(this) + getString(R.string.http_url_online_shop));
                startActivity(intent);
                break;
            case R.id.about_us_manual:
                intent = new Intent(this, Manual_activity.class);
                intent.putExtra("title", getString(R.string.about_us_service_tv));
                // A Chinese locale gets the _CN file; every other locale gets the _EN file.
                intent.putExtra("service", AppUtils.isChineseLocale(this) ? "serverAgreement_CN.pdf": "serverAgreement_EN.pdf");
                startActivity(intent);
                break;
            case R.id.about_us_manual_op:
                intent = new Intent(this, Manual_activity.class);
                intent.putExtra("title", getString(R.string.about_us_service_op_tv));
                intent.putExtra("service", AppUtils.isChineseLocale(this) ? "instructions_CN.pdf": "instructions_EN.pdf");
                startActivity(intent);
                break;
            case R.id.about_us_feedback:
                intent = new Intent(AboutUsActivity.this, QuestionFeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.about_us_company:
                // An implicit ACTION_VIEW intent lets the system pick a handler, such as a
                // browser, for the company URL.
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppUtils.COMPANY_URL));
                startActivity(intent);
                break;
        }
    }
}
