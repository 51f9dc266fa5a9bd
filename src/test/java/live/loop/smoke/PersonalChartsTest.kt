/*
 * Checks the four personal chart views against the local backend. It covers how each view turns
 * its JSON into series, categories and colours, which endpoint each mode asks, the demo dialog and
 * its channel call, and empty, failed and disposed answers. Each view type has a member endpoint
 * and a demo endpoint: mode 1, the default of show, asks the first, and mode 0 asks the second and
 * opens the dialog. Answers default to empty data so any view can be shown in any test, and
 * drawn() overrides the one endpoint a test reads.
 */
package live.loop.smoke

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The personal charts, each with a token and a mode (0: demo data and the membership dialog). */
@RunWith(RobolectricTestRunner::class)
class PersonalChartsTest : ChartTestBase() {
    /** Each view type with its member and demo endpoints. */
    private val endpoints = mapOf(
        "android_stat_time" to listOf("stat_day_v1", "stat_day_demo_v1"),
        "android_stat_interval" to listOf("stat_interval", "stat_interval_demo"),
        "android_stat_cmonth" to listOf("stat_month_duibi", "stat_month_duibi_demo"),
        "android_stat_year" to listOf("stat_year", "stat_year_demo"))

    /**
     * The base class's answers map already exists here, because its initialisers run before this
     * block. The day endpoints answer an object of today and yesterday; the others answer an
     * array.
     */
    init { // every endpoint answers empty data unless a test says otherwise
        endpoints.values.flatten().forEach {
            answers["$it.json"] = if (it.startsWith("stat_day")) """{"data":{"today":[],"yesterday":[]}}""" else """{"data":[]}"""
        }
    }

    /**
     * Maps each series name to its data list so assertions compare plain lists; it throws if the
     * model has no series or a series has no data.
     */
    private fun AAChartModel.seriesData() =
        series!!.map { it as AASeriesElement }.associate { it.name to it.data!!.toList() }

    @Test
    fun timeChartShowsYesterdayAndTodayPerHour() {
        val model = drawn("android_stat_time", "stat_day_v1",
            """{"today":[{"hour":8,"count":2},{"hour":9,"count":1}],"yesterday":[{"hour":7,"count":3}]}""")
        // Hours become "<hour> 点" labels, and the map comparison ignores the order of the two
        // series.
        assertEquals(mapOf("昨日抽烟量" to listOf(listOf("7 点", 3)), "当日抽烟量" to listOf(listOf("8 点", 2), listOf("9 点", 1))),
            model.seriesData())
    }

    @Test
    fun intervalChartShowsIntervalsAndCountsPerDate() {
        val model = drawn("android_stat_interval", "stat_interval",
            """[{"dateString":"12-09","interval_time":62.5,"count":14},{"dateString":"12-10","interval_time":80,"count":9}]""")
        assertEquals(listOf("12-09", "12-10"), model.categories!!.toList())
        // interval_time 80 comes back as 80.0, while counts stay whole numbers.
        assertEquals(mapOf("平均间隔时间(分钟)" to listOf(62.5, 80.0), "抽烟数(支)" to listOf(14, 9)), model.seriesData())
    }

    @Test
    fun monthChartShowsOneSeriesPerMonth() {
        val model = drawn("android_stat_cmonth", "stat_month_duibi",
            """[{"month":11,"days":[{"day":1,"count":5},{"day":2,"count":7}]},{"month":12,"days":[{"day":1,"count":4}]}]""")
        assertEquals(mapOf("11月" to listOf(5, 7), "12月" to listOf(4)), model.seriesData())
        // There are 31 day categories, whatever days the months hold.
        assertEquals(31, model.categories!!.size)
    }

    @Test
    fun yearChartShowsOneColumnSeriesPerYearInItsColour() {
        val months = (1..12).joinToString(",") { """{"month":$it,"count":${it * 10}}""" }
        val model = drawn("android_stat_year", "stat_year",
            """[{"year":2025,"yearColor":"#e76f51","monthList":[$months]},{"year":2026,"yearColor":"#2a9d8f","monthList":[$months]}]""")
        // Colours follow the years in answer order, one per series.
        assertEquals(listOf("#e76f51", "#2a9d8f"), model.colorsTheme!!.toList())
        assertEquals((1..12).map { it * 10 }, model.seriesData()["2025年"])
        assertEquals(listOf("2025年", "2026年"), model.seriesData().keys.toList())
    }

    @Test
    fun yearChartCountsAMissingMonthAsZero() {
        val model = drawn("android_stat_year", "stat_year",
            """[{"year":2026,"yearColor":"#2a9d8f","monthList":[{"month":3,"count":12},{"month":1,"count":30}]}]""")
        // Months arrive out of order and sparse. Month 1 fills the first slot with 30, month 3
        // fills the third with 12, and every other month is 0.
        assertEquals(listOf(30, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0), model.seriesData()["2026年"])
    }

    @Test
    fun demoModeAsksTheDemoEndpointAndShowsTheDialogOtherModesNeither() {
        for ((viewType, endpoint) in endpoints) {
            for (mode in listOf(0, 1)) {
                // Clearing the requests and resetting the dialogs keeps each round's checks to the
                // view just shown.
                backend.requests.clear()
                ShadowAlertDialog.reset()
                show(viewType, mode)
                FlutterSide.idleUntil { backend.requests.isNotEmpty() }
                // Mode 0 picks endpoint[1], the demo endpoint; mode 1 picks endpoint[0], the
                // member one.
                assertEquals(listOf("${endpoint[1 - mode]} token=t7"), backend.calls())
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                if (mode == 0) assertEquals("演示数据", shadowOf(dialog).title) else assertNull(dialog)
            }
        }
    }

    @Test
    fun onlyTheDialogsMemberButtonTellsTheFlutterSide() {
        for (viewType in endpoints.keys) {
            for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
                show(viewType, 0)
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                // Each button closes the dialog; across both buttons, each view sends exactly one
                // call, in the map's order.
                dialog.getButton(button).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(dialog.isShowing)
            }
        }
        assertEquals(endpoints.keys.map { "$it: openVipFromData()" }, side.sentCalls)
    }

    @Test
    fun emptyDataShowsTheEmptyText() {
        // The time view, whose empty data is a day object, is not among these.
        for (viewType in listOf("android_stat_interval", "android_stat_cmonth", "android_stat_year")) {
            val view = show(viewType)
            val empty = view.view.findViewById<TextView>(R.id.empty_text)
            FlutterSide.idleUntil { empty.visibility == View.VISIBLE }
            assertEquals(View.GONE, view.chart().visibility)
            assertEquals(View.GONE, view.progressBar().visibility)
        }
    }

    @Test
    fun anUnreadableAnswerOrAFailedRequestShowsNoChart() =
        assertNoChartForAnUnreadableAnswerOrAFailedRequest(endpoints.mapValues { it.value[0] })

    @Test
    fun disposeDropsTheAnswerNotYetShown() = assertDisposeDropsTheAnswer(endpoints.keys)
}
