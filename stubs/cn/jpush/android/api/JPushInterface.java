// Stand-in for the JPush push SDK (not served by any registry here): only the calls the app makes.
// It keeps the tags it was given; messages reach the app as the broadcasts MyReceiver handles.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    private static Set<String> tags = Collections.emptySet();

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tags = new LinkedHashSet<String>(newTags);
    }

    /** The tags last set. */
    public static Set<String> getTags() {
        return tags;
    }
}
