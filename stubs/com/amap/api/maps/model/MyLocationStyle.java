// Stand-in for the AMap 3D map SDK (not served here): how the "my location" dot is shown.
package com.amap.api.maps.model;

public class MyLocationStyle {
    private int myLocationType;
    private long interval;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public long getInterval() {
        return interval;
    }
}
