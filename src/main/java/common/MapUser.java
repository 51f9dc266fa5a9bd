/*
 * Mutable bean for one map user's name, avatar and coordinates, set and read through plain
 * accessors without checks.
 */
package common;

/**
 * 地图上的用户 (a=map_user_v3)
 */
public class MapUser {
    private String username;
    private String avatar;
    /**
     * Primitive doubles, so an unset position reads as 0, 0, not null.
     */
    private double latitude;
    private double longitude;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
