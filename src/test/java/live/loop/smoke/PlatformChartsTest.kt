/*
 * Checks the four platform charts: each view fetches its one endpoint with the token and draws a
 * single series, labelled from the field that view reads. drawn() here looks up the endpoint by
 * view type, and the base class's shared checks cover unreadable, failed and disposed answers.
 */
package live.loop.smoke

import android.os.Looper
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartType
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The charts of the platform's users, each with a token. */
@RunWith(RobolectricTestRunner::class)
class PlatformChartsTest : ChartTestBase() {
    private val endpoints = mapOf("android_stat_sex" to "stat_sex", "android_stat_age" to "stat_age",
        "android_stat_top" to "stat_top", "android_stat_type" to "stat_type")
    private fun drawn(viewType: String, data: String) = drawn(viewType, endpoints.getValue(viewType), data)

    /**
     * Each of these charts draws exactly one series, and single() throws otherwise.
     */
    private fun AAChartModel.data() = (series!!.single() as AASeriesElement).data!!.toList()

    @Test
    fun sexChartNamesWomenMenAndTheUndisclosed() {
        val model = drawn("android_stat_sex",
            """[{"sex":1,"percent":78.5},{"sex":0,"percent":16.2},{"sex":5,"percent":5.3}]""")
        assertEquals(AAChartType.Pie, model.chartType)
        // sex 1 is 男, 0 is 女 and 5 is 保密, kept in answer order.
        assertEquals(listOf(listOf("男", 78.5), listOf("女", 16.2), listOf("保密", 5.3)), model.data())
    }

    @Test
    fun ageChartShowsTheSmokingYears() {
        val model = drawn("android_stat_age", """[{"years":10,"percent":18.2},{"years":5,"percent":15.1}]""")
        assertEquals(listOf("10年", "5年"), model.categories!!.toList())
        // years give both the category "<n>年" and the point name "<n>年烟龄".
        assertEquals(listOf(listOf("10年烟龄", 18.2), listOf("5年烟龄", 15.1)), model.data())
    }

    @Test
    fun brandChartShowsTheBrands() {
        val model = drawn("android_stat_top", """[{"name":"中华","percent":21.3},{"name":"玉溪","percent":15.8}]""")
        assertEquals(listOf("中华", "玉溪"), model.categories!!.toList())
        assertEquals(listOf(listOf("中华", 21.3), listOf("玉溪", 15.8)), model.data())
    }

    @Test
    fun typeChartShowsMixedAndFlueCuredAndLeavesOtherTypesOut() {
        val model = drawn("android_stat_type",
            """[{"type":1,"percent":80.0},{"type":2,"percent":3.6},{"type":0,"percent":16.4}]""")
        // Types 1 and 0 are drawn and type 2 is dropped, so two of the three points remain.
        assertEquals(listOf(listOf("烤烟", 80.0), listOf("混合型", 16.4)), model.data())
    }

    @Test
    fun anEmptyAnswerDrawsNothing() {
        for ((viewType, endpoint) in endpoints) {
            answers["$endpoint.json"] = """{"data":[]}"""
            backend.requests.clear()
            val view = show(viewType)
            FlutterSide.idleUntil { backend.requests.isNotEmpty() }
            // An empty answer draws nothing, so there is no state to wait for. The test waits for
            // the request, gives the answer 300 ms to reach the main looper, then runs it.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(view.chart().chartModel)
        }
    }

    @Test
    fun anUnreadableAnswerOrAFailedRequestShowsNoChart() = assertNoChartForAnUnreadableAnswerOrAFailedRequest(endpoints)

    @Test
    fun disposeDropsTheAnswerNotYetShown() {
        // One item carries every field, so each view would have something to draw had it not been
        // disposed.
        endpoints.values.forEach { answers["$it.json"] = """{"data":[{"sex":1,"years":2,"name":"中华","type":0,"percent":50}]}""" }
        assertDisposeDropsTheAnswer(endpoints.keys)
    }
}
