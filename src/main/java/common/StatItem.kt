package common

/** 平台统计的一项 (stat_sex, stat_age, stat_top, stat_type): 各统计只读自己的字段 */
class StatItem {
    var sex: Int = 0
    var years: Int = 0
    var name: String = ""
    var type: Int = 0
    var percent: Double = 0.0
}
