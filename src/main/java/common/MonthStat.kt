/*
 * Month number with a list of per-day counts, empty by default.
 */
package common

/** 某月每天的抽烟数 (stat_month_duibi) */
class MonthStat {
    var month: Int = 0
    var days: List<Day> = emptyList()

    class Day {
        var day: Int = 0
        var count: Int = 0
    }
}
