/*
 * Supplies a shared screen frame for activities: a title bar with a back button and right-hand
 * text, plus a center area where each subclass's own layout is placed. onCreate installs the frame
 * and registers the activity with AppManager, and onDestroy removes it. onResume and onPause pass
 * the lifecycle on to the Umeng analytics and JPush SDKs. A subclass calls super.onCreate and then
 * setContentView with its own layout. That inflates the layout into the center, runs xUtils view
 * injection, then calls initViews, initData and initListeners in that order.
 */
package com.pritarel.ebalance.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.pritarel.ebalance.R;

import org.xutils.x;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * class name
     */
    protected String className = this.getClass().getSimpleName();
    private static final int NONE = -1;
    private LinearLayout centerLayout = null;
    private ImageView titleLeftImage;
    private TextView titleText;
    private TextView titleRightText;
    protected Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        AppManager.getInstance().addActivity(this);
    }

    /**
     * The base layout is set once; any other layout is placed into its center area.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The first branch runs only for the frame layout while no center area exists yet, which
        // onCreate arranges; a later request for the frame layout falls through and does nothing.
        if (null == centerLayout && R.layout.activity_base == layoutResID) {
            super.setContentView(R.layout.activity_base);
            centerLayout = (LinearLayout) findViewById(R.id.layout_center);
            titleLeftImage = (ImageView) findViewById(R.id.title_left_img);
            titleLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            titleText = (TextView) findViewById(R.id.title_title_tv);
            titleRightText = (TextView) findViewById(R.id.title_right_tv);
            // Clears whatever the frame layout put in the center, so only the subclass's layout
            // will show there.
            centerLayout.removeAllViews();
            return;
        } else {
            // centerLayout is set only by the branch above, so a subclass must call super.onCreate
            // before passing its own layout here; each such call appends another view and reruns
            // all three init hooks.
            if (layoutResID != R.layout.activity_base) {
                View view = LayoutInflater.from(BaseActivity.this).inflate(layoutResID, null);
                // -1 is MATCH_PARENT, so the content fills the center area in both directions.
                centerLayout.addView(view, new ViewGroup.LayoutParams(-1, -1));
                // Injection runs after the view is attached, so annotated fields can be found in
                // the new content before initViews uses them.
                x.view().inject(this);
                initViews();
                initData();
                initListeners();
            }
        }
    }

    /**
     * These title helpers work only after onCreate has set the frame, since their views are looked
     * up there.
     */
    public void hideTitleLeftImage() {
        titleLeftImage.setVisibility(View.GONE);
    }

    public void hideTitleBar() {
        findViewById(R.id.title_relay).setVisibility(View.GONE);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setTitleRes(@StringRes int resId) {
        titleText.setText(resId);
    }

    public void setRightText(String text) {
        titleRightText.setText(text);
    }

    public void setRightAction(String text, View.OnClickListener listener) {
        titleRightText.setText(text);
        titleRightText.setOnClickListener(listener);
    }

    public void setRightTextRes(@StringRes int resId) {
        titleRightText.setText(resId);
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text, int duration) {
        Toast.makeText(getApplicationContext(), text, duration).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    /**
     * init views
     */
    public abstract void initViews();

    /**
     * init data
     */
    public abstract void initData();

    /**
     * init listeners
     */
    public abstract void initListeners();

    /**
     * Debug log hooks, empty by default; subclasses override as needed.
     */
    public void log(String tag, String message) {
    }

    public void log(String message) {
    }
}
