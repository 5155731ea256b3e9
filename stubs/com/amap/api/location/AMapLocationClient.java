// Stand-in for the AMap location SDK (not served here). It reports the last position Android's own
// location service knows, or an error location, at the option's interval until destroyed (once,
// for a one-shot option).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean running;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (listener != null) {
                listener.onLocationChanged(locate());
            }
            if (option.isOnceLocation()) {
                running = false;
            } else {
                handler.postDelayed(this, option.getInterval());
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        running = true;
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void onDestroy() {
        running = false;
        handler.removeCallbacks(report);
    }

    private AMapLocation locate() {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    return new AMapLocation(last);
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, e.getMessage());
        }
        return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no location");
    }
}
