/*
 * Wraps the map notice payload in a single data field, so callers reach the notice text, version
 * and user figures through getData(). The inner Data class is a plain mutable bean with no checks.
 */
package common;

/**
 * 地图公告与分页信息 (a=map_notice_v1)
 */
public class NoticeResponse {
    /**
     * Null until set; callers must check it before reading Data's fields.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String notice;
        private String version;
        /**
         * Kept as text while the limit below is an int, so comparing the two needs a parse first.
         */
        private String user_count;
        private int user_limit;
        /**
         * Preformatted strings next to the raw count and limit; nothing here keeps them
         * consistent.
         */
        private String limitString;
        private String totalString;

        public String getNotice() {
            return notice;
        }

        public void setNotice(String notice) {
            this.notice = notice;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getUser_count() {
            return user_count;
        }

        public void setUser_count(String user_count) {
            this.user_count = user_count;
        }

        public int getUser_limit() {
            return user_limit;
        }

        public void setUser_limit(int user_limit) {
            this.user_limit = user_limit;
        }

        public String getLimitString() {
            return limitString;
        }

        public void setLimitString(String limitString) {
            this.limitString = limitString;
        }

        public String getTotalString() {
            return totalString;
        }

        public void setTotalString(String totalString) {
            this.totalString = totalString;
        }
    }
}
