// Stand-in for the AMap location SDK (not served here): reports the device's last known location from Android's
// LocationManager, or an error when the device has none.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class AMapLocationClient {
    private final Context context;
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the option, unlike the AMap SDK, which applies it to later positioning.
     */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    /**
     * Replays one cached fix per call, where the AMap SDK actively locates.
     */
    public void startLocation() {
        if (listener == null) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                listener.onLocationChanged(new AMapLocation(last));
                return;
            }
        }
        AMapLocation failure = new AMapLocation(LocationManager.FUSED_PROVIDER);
        failure.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        failure.setErrorInfo("no last known location");
        listener.onLocationChanged(failure);
    }

    public void stopLocation() {
    }

    public void onDestroy() {
        listener = null;
    }
}
