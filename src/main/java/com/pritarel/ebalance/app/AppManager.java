/*
 * Keeps one process-wide list of open activities, guarded by the instance's lock and free of
 * duplicates. Callers add and drop activities one at a time. finishAll walks the list from its
 * newest entry to its oldest, finishing each, and then empties it, so exitApp leaves no entries
 * behind.
 */
package com.pritarel.ebalance.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The one list of open activities, so the app can close them all at once.
 */
public class AppManager {

    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    /**
     * Created lazily on the first call; the class lock keeps two threads from making two
     * instances.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity, newest first, and empties the list.
     */
    public synchronized void finishAll() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            // An activity that is already finishing is skipped, so finish is not asked of it
            // twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared here so the list holds no finished activities even where removeActivity is never
        // called for them.
        activities.clear();
    }

    /**
     * Closes the app's screens; the caller ends the process.
     */
    public void exitApp() {
        finishAll();
    }
}
