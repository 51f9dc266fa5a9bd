/*
 * Per-date record of an interval and a count, zero by default.
 */
package common

/** 某天的平均抽烟间隔(分钟)与抽烟数 (stat_interval) */
class IntervalStat {
    var dateString: String = ""
    var interval_time: Double = 0.0
    var count: Int = 0
}
