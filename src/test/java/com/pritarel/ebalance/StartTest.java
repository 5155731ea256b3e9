package com.pritarel.ebalance;

import com.pritarel.ebalance.image.PrefsUtils;
import com.pritarel.ebalance.ui.LoginActivity;
import com.pritarel.ebalance.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartFetchesCountryCodesAndTagsThenOpensLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> !JPushInterface.getTags().isEmpty());
        waitFor(() -> {
            advance(2000);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        next(LoginActivity.class);
        assertTrue(JPushInterface.getTags().contains("ebalance"));
        assertEquals(false, PrefsUtils.getPref(app, "isFirstLogin", true));
    }
}
