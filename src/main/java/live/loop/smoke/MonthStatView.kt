/*
 * Follows the same platform-view pattern as the interval chart, but compares months. The
 * constructor shows a progress bar and requests monthly statistics with the token header. The
 * OkHttp callback turns each MonthStat into one series of daily counts, collects them in
 * seriesList, and then posts message 1 or 2 to a Handler. The Handler either draws a stacked
 * area-spline chart over 31 day categories in a horizontally scrollable plot, or shows the
 * empty-state text. demoMode 0 selects the demo endpoint and immediately shows a dialog that can
 * call Dart, and dispose drops the Handler so late replies are ignored.
 */
package live.loop.smoke

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import com.bumptech.glide.Glide

import com.github.aachartmodel.aainfographics.aachartcreator.AAChartAnimationType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartStackingType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartSymbolStyleType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartSymbolType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import com.github.aachartmodel.aainfographics.aaoptionsmodel.AAScrollablePlotArea
import com.github.aachartmodel.aainfographics.aatools.AAColor
import com.github.aachartmodel.aainfographics.aatools.AAGradientColor
import com.github.aachartmodel.aainfographics.aatools.AALinearGradientDirection

import com.example.timeout.PreferenceUtils
import common.MonthStat

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MonthStatView(context: Context, private val token: String,
                    private val demoMode : Int,
                    flutterEngine: FlutterEngine, args: Map<String?, Any?>?) : PlatformView {
    private var v = LayoutInflater.from(context).inflate(R.layout.view_stat_chart, null)
    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_stat_cmonth")
    val dialogBuilder = AlertDialog.Builder(context)
    val screenWidth = readScreenWidth(context)
    val progressBar : ProgressBar = v.findViewById<ProgressBar>(R.id.progress_bar)
    private val httpClient = OkHttpClient()
    private val requestManager = Glide.with(context)
    /**
     * Filled on the callback thread with one element per MonthStat, in response order. showChart
     * reads it after message 1 arrives.
     */
    val seriesList = mutableListOf<AASeriesElement>()
    // 1: data loaded, 2: no data
    private var handler : Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> showChart()
                2 -> showError()
            }
        }
    }

    companion object {
        const val imageBaseUrl = "http://pictures.tracker.example/"
    }

    override fun getView(): View {
        return v
    }

    override fun dispose() {
        clearHandler()
    }

    private fun loadMonthData() {
        val url : String
        if (demoMode == 0) {
            url = "https://api.tracker.example/index.php?a=stat_month_duibi_demo"
        } else {
            url = "https://api.tracker.example/index.php?a=stat_month_duibi"
        }
        val request = Request.Builder().get().addHeader("token", token).url(url).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body!!.string();
                // Unparseable text becomes null through runCatching. A null result, a non-object
                // or a non-2xx status all lead to the empty state.
                val json = runCatching { JSON.parse(responseBody) }.getOrNull()
                if (json !is JSONObject || !response.isSuccessful) {
                    handler?.sendEmptyMessage(2)
                    return
                }
                val data = json.getString("data")
                val statInfo: MutableList<MonthStat>? = JSON.parseArray(data, MonthStat::class.java)
                if (statInfo != null && statInfo.size > 0) {
                    // The name is looked up with month - 1, so month must be between 1 and 12. For
                    // example, month 3 gives index 2, the third name.
                    val seriesNames = listOf(
                            "1月", "2月", "3月", "4月", "5月", "6月",
                            "7月", "8月", "9月", "10月", "11月", "12月"
                    );
                    for (monthStat in statInfo) {
                        // counts is rebuilt for each month, so every series holds only its own
                        // days.
                        val counts = mutableListOf<Int>()
                        // The inner loop appends a count once when day is between 1 and 31 and
                        // skips it otherwise. The order follows the days list, not the day number,
                        // and position in counts decides the category. For example, days [{day 1,
                        // count 5}, {day 3, count 2}] give [5, 2], drawn at the first and second
                        // categories.
                        for (dayStat in monthStat.days) {
                            for (k in 1..31) {
                                if (dayStat.day == k) {
                                    counts.add(dayStat.count)
                                }
                            }
                        }
                        val seriesName = seriesNames[monthStat.month - 1];
                        // lineWidth 1 with step(false) gives each month a thin, smooth outline
                        // above its filled area.
                        val series = AASeriesElement()
                                .name(seriesName)
                                .lineWidth(1)
                                .step(false)
                                .data(counts.toTypedArray())
                        seriesList.add(series)
                    }
                    // Sent only after every month's series is in seriesList.
                    handler?.sendEmptyMessage(1)
                } else {
                    handler?.sendEmptyMessage(2)
                }
            }

            // A network failure shows the same empty state as an empty reply.
            override fun onFailure(call: Call, e: IOException) {
                handler?.sendEmptyMessage(2)
            }
        })
    }

    fun readScreenWidth(context: Context) : Int {
        val wm : WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    private fun hideProgress(progressBar: ProgressBar) {
        progressBar.visibility = View.GONE
    }

    private fun setUp() {
        // The progress bar is visible before the request starts. The demo dialog opens alongside
        // the load and does not wait for it.
        showProgress(progressBar)
        loadMonthData();
        if (demoMode == 0) {
            showDemoDialog()
        }
    }

    private fun clearHandler() {
        // Clearing queued messages and nulling the field makes every later
        // handler?.sendEmptyMessage from the callbacks do nothing.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    private fun showProgress(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
    }

    fun showChart() {
        hideProgress(progressBar)
        val chartView = v.findViewById<AAChartView>(R.id.chart_view)
        val colors = mutableListOf<Any>()
        // Each gradient uses the same start and end colour, so it paints a solid fill. The first
        // five series take these colours in order.
        colors.add(AAGradientColor.linearGradient(AALinearGradientDirection.ToBottom, "#e76f51", "#e76f51"))
        colors.add(AAGradientColor.linearGradient(AALinearGradientDirection.ToBottom, "#f4a261", "#f4a261"))
        colors.add(AAGradientColor.linearGradient(AALinearGradientDirection.ToBottom, "#e9c46a", "#e9c46a"))
        colors.add(AAGradientColor.linearGradient(AALinearGradientDirection.ToBottom, "#2a9d8f", "#2a9d8f"))
        colors.add(AAGradientColor.linearGradient(AALinearGradientDirection.ToBottom, "#264653", "#264653"))

        val categories = mutableListOf<String>()
        // There are always 31 categories, whatever the month length, and index i stands for day i
        // + 1.
        for (i in 1..31) {
            categories.add("${i}号")
        }
        // Normal stacking places the values of different months for the same day on top of each
        // other. The upper edge therefore shows that day's total across all months.
        val aaChartModel = AAChartModel()
                .chartType(AAChartType.Areaspline)
                .title("最近几个月的数据对比")
                .subtitle("你的自控力有没有增加, 有没有减少抽烟")
                .backgroundColor(AAColor.white)
                .dataLabelsEnabled(false)
                .yAxisTitle("")
                .colorsTheme(colors.toTypedArray())
                .stacking(AAChartStackingType.Normal)
                .categories(categories.toTypedArray())
                .animationType(AAChartAnimationType.SwingFromTo)
                .scrollablePlotArea(AAScrollablePlotArea().minWidth(500).scrollPositionX(1f))
                .markerSymbolStyle(AAChartSymbolStyleType.Normal)
                .markerSymbol(AAChartSymbolType.Circle)
                .markerRadius(2)
                .series(seriesList.toTypedArray())
        chartView.aa_drawChartWithChartModel(aaChartModel)
    }

    fun showError() {
        hideProgress(progressBar)
        val tvEmpty = v.findViewById<TextView>(R.id.empty_text)
        tvEmpty.visibility = View.VISIBLE

        val chartView = v.findViewById<AAChartView>(R.id.chart_view)
        chartView.visibility = View.GONE
    }

    private fun showDemoDialog() {
        dialogBuilder.setTitle("演示数据")
        dialogBuilder.setMessage("当前为演示数据, 开通会员可查看自己的真实数据")
        dialogBuilder.setPositiveButton("取消", DialogInterface.OnClickListener { dialog, which ->
            // just do nothing here
        })
        // This is the only path back to Dart. It invokes openVipFromData with an empty string
        // argument.
        dialogBuilder.setNegativeButton("开通会员", DialogInterface.OnClickListener { dialog, which ->
            channel.invokeMethod("openVipFromData", "")
        })
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * This block comes after every property, so progressBar, handler, httpClient and seriesList
     * are initialized before setUp starts the load.
     */
    init {
        PreferenceUtils.initialize(context)
        setUp()
    }
}
