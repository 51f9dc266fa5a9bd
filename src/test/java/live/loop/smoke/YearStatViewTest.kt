package live.loop.smoke

import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YearStatViewTest {
    @Test
    fun drawsOneSeriesPerYear() {
        val backend = Backend { if (it == "stat_year.json") Buffer().writeUtf8(
            """{"data":[{"year":2025,"yearColor":"#e76f51","monthList":[{"month":1,"count":30},{"month":3,"count":12}]}]}""") else null }
        LocalNet.https(backend).use {
            val side = FlutterSide()
            val view = side.show("android_stat_year", mapOf("token" to "t1", "mode" to 1))
            val chart = view.view.findViewById<AAChartView>(R.id.chart_view)
            FlutterSide.idleUntil { chart.chartModel != null }
            val series = chart.chartModel!!.series!!.map { it as AASeriesElement }
            assertEquals(listOf("2025年"), series.map { it.name })
            assertEquals(listOf(30, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0), series[0].data!!.toList())
            assertEquals(listOf("stat_year token=t1"), backend.calls())
        }
    }
}
