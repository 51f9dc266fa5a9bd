/*
 * Hosts a native chart inside a Flutter screen. The constructor shows a progress bar and starts
 * one HTTP GET that carries the token header. The OkHttp callback parses the reply into three
 * parallel lists and posts message 1 or 2 to a Handler, which then either draws a two-series
 * spline chart or swaps the chart for an empty-state text. When demoMode is 0, the demo endpoint
 * is queried and a dialog appears at once; its second button calls back into Dart over the method
 * channel. dispose drops the Handler, so replies that arrive later change nothing.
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
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import com.github.aachartmodel.aainfographics.aatools.AAColor

import com.example.timeout.PreferenceUtils
import common.IntervalStat

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class IntervalStatView(context: Context, private val token: String,
                       private val demoMode : Int,
                       flutterEngine: FlutterEngine, args: Map<String?, Any?>?) : PlatformView {
    private var v = LayoutInflater.from(context).inflate(R.layout.view_stat_chart, null)
    /**
     * The channel name has to match the one the Dart side listens on. Here it is used only to send
     * openVipFromData from the demo dialog.
     */
    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_stat_interval")
    val screenWidth = readScreenWidth(context)
    val progressBar : ProgressBar = v.findViewById<ProgressBar>(R.id.progress_bar)
    val dialogBuilder = AlertDialog.Builder(context)
    private val httpClient = OkHttpClient()
    private val requestManager = Glide.with(context)
    /**
     * These three lists stay parallel. One loop appends to all of them for each IntervalStat, so
     * index i of intervals, counts and dates describes the same day.
     */
    var intervals = mutableListOf<Double>()
    var counts = mutableListOf<Int>()
    var dates = mutableListOf<String>()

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

    private fun loadIntervalData() {
        val url : String
        if (demoMode == 0) {
            url = "https://api.tracker.example/index.php?a=stat_interval_demo"
        } else {
            url = "https://api.tracker.example/index.php?a=stat_interval"
        }
        val request = Request.Builder().get().addHeader("token", token).url(url).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body!!.string();
                // runCatching turns unparseable text into null. A null result, a top-level array
                // or a non-2xx status all fail the check below and lead to the empty state.
                val json = runCatching { JSON.parse(responseBody) }.getOrNull()
                if (json !is JSONObject || !response.isSuccessful) {
                    handler?.sendEmptyMessage(2)
                    return
                }
                // The data field is read back as a string and parsed again as an array. A missing
                // field, a null result or an empty array all send message 2.
                val data = json.getString("data")
                val statInfo: MutableList<IntervalStat>? = JSON.parseArray(data, IntervalStat::class.java)
                if (statInfo != null && statInfo.size > 0) {
                    for (item in statInfo) {
                        intervals.add(item.interval_time)
                        dates.add(item.dateString)
                        counts.add(item.count)
                    }
                    // This is posted only after the loop, so showChart sees every item.
                    handler?.sendEmptyMessage(1)
                } else {
                    handler?.sendEmptyMessage(2)
                }

            }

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

    /**
     * The progress bar is shown before the request is queued. The demo dialog opens at the same
     * time and does not wait for the data.
     */
    private fun setUp() {
        showProgress(progressBar)
        loadIntervalData();
        if (demoMode == 0) {
            showDemoDialog()
        }
    }

    /**
     * Removing queued messages stops one that was already posted from touching a disposed view.
     * Nulling the field turns every later handler?.sendEmptyMessage in the callbacks into a no-op.
     */
    private fun clearHandler() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    private fun showProgress(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * The x-axis categories come from dates, and each series reads its list by the same index. The
     * first theme colour goes to the intervals series and the second to the counts series.
     */
    fun showChart() {
        hideProgress(progressBar)
        val chartView = v.findViewById<AAChartView>(R.id.chart_view)
        val aaChartModel = AAChartModel()
                .chartType(AAChartType.Spline)
                .subtitle("近一周每天抽烟的频率, 间隔多久抽一次")
                .backgroundColor(AAColor.white)
                .dataLabelsEnabled(false)
                .yAxisTitle("")
                .colorsTheme(arrayOf("#00adb5", "#FD687D"))
                .categories(dates.toTypedArray())
                .animationType(AAChartAnimationType.SwingFromTo)
                .series(arrayOf(
                        AASeriesElement()
                                .name("平均间隔时间(分钟)")
                                .data(intervals.toTypedArray()),
                        AASeriesElement()
                                .name("抽烟数(支)")
                                .data(counts.toTypedArray())
                ))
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
        // The positive button only dismisses the dialog. The negative one asks Dart to run
        // openVipFromData with an empty string argument.
        dialogBuilder.setPositiveButton("取消", DialogInterface.OnClickListener { dialog, which ->
            // just do nothing here
        })
        dialogBuilder.setNegativeButton("开通会员", DialogInterface.OnClickListener { dialog, which ->
            channel.invokeMethod("openVipFromData", "")
        })
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. Placing this block
     * last means progressBar, handler and httpClient already exist when setUp uses them.
     */
    init {
        PreferenceUtils.initialize(context)
        setUp()
    }
}
