/*
 * Runs the app from its launcher screen to the first real screen and prints the visible texts
 * found there. The next started activity is only peeked at for its class name, which leaves it
 * queued for next to build. print then walks that screen's view tree.
 */
package com.pritarel.ebalance;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritarel.ebalance.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric plays the phone, the vendor server stand-in runs, the app starts
 * from its launcher screen, and the screen the user reaches is printed with its texts.
 * Run with: mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForNextScreen();
        String screen = shadowOf(app).peekNextStartedActivity().getComponent().getClassName();
        // Class.forName turns the peeked class name back into the activity type, which next
        // requires.
        Activity activity = next(Class.forName(screen).asSubclass(Activity.class));
        System.out.println("Screen reached: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView falls back to its hint, so input fields show their prompts. If
            // both text and hint are missing, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
