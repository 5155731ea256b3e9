/*
 * Resolves the base address on every call, so a changed setting takes effect on the next call
 * without a restart.
 */
package com.pritarel.ebalance.image;

import android.content.Context;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.AppConfig;

/**
 * The vendor server's address: the "server_url" setting when one is stored, else the resource.
 */
public final class ServerConfig {

    public static final String SERVER_URL_KEY = "server_url";

    private ServerConfig() {
    }

    public static String getBaseUrl(Context context) {
        String url = AppConfig.getInstance(context).getConfig(SERVER_URL_KEY);
        // A blank or whitespace-only setting counts as unset.
        return AppUtils.isEmpty(url) ? context.getString(R.string.server_url) : url;
    }
}
