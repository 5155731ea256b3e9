/*
 * Runs the app's start-up set-up in one static call, which binds the settings store to the given
 * application.
 */
package com.pritarel.ebalance.app;

import android.app.Application;

/**
 * Set-up the application runs first in onCreate.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Application application) {
        // Binds the settings store to the application context before any screen reads it.
        AppConfig.getInstance(application);
    }
}
