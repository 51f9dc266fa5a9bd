/*
 * One year's per-month counts plus a color string, empty by default.
 */
package data

/** 某年每月的抽烟数与该年的颜色 (stat_year) */
class YearStatData {
    var year: Int = 0
    var yearColor: String = ""
    var monthList: List<Month> = emptyList()

    class Month {
        var month: Int = 0
        var count: Int = 0
    }
}
