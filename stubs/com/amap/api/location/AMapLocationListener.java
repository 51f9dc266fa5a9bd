// Stand-in for the AMap location SDK (not served here): told of each location, or of its failure.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
