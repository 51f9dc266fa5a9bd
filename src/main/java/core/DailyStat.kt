/*
 * Per-hour counts for today and yesterday, each list empty by default.
 */
package core

/** 当日与昨日每小时的抽烟数 (stat_day_v1) */
class DailyStat {
    var today: List<Hour> = emptyList()
    var yesterday: List<Hour> = emptyList()

    class Hour {
        var hour: Int = 0
        var count: Int = 0
    }
}
