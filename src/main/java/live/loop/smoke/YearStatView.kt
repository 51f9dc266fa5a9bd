/*
 * Embeds a native column chart in a Flutter screen, showing monthly counts for each year fetched
 * over HTTP. Construction shows the spinner, starts the request and, in mode 0, also opens a demo
 * notice dialog. The OkHttp callback turns each year's month list into one chart series and one
 * color, then posts message 1 or 2 to the handler. The handler then either draws the chart or
 * shows the empty text. The series and colors lists are filled on the callback thread and are read
 * only after that message arrives.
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
import com.bumptech.glide.Glide
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartStackingType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import com.github.aachartmodel.aainfographics.aatools.AAColor
import com.example.timeout.PreferenceUtils
import data.YearStatData
import com.bumptech.glide.RequestManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class YearStatView(context: Context, private val token: String, private val mode: Int, flutterEngine: FlutterEngine, map: Map<String, Any>?) : PlatformView {
    private var view: View = LayoutInflater.from(context).inflate(R.layout.year_stat, null)

    val channel = MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "android_stat_year")

    val dialogBuilder = AlertDialog.Builder(context)

    // 用于显示图片
    private val mGlideRequestManager: RequestManager

    // 占据设备的完整宽度
    val screenWidth: Int

    private val httpClient: OkHttpClient

    val progressBar: ProgressBar

    val series: MutableList<AASeriesElement> = ArrayList()

    var colors: MutableList<String> = ArrayList()

    /**
     * Built without a Looper argument, so it is bound to the Looper of the thread that constructs
     * this view. Message 1 draws the chart, 2 shows the error state, and other codes are ignored.
     * After dispose it is null, so every later handler?.send call does nothing.
     */
    private var handler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> showChart()
                2 -> showError()
                else -> {}
            }
        }
    }

    override fun getView(): View {
        return view
    }

    override fun dispose() {
        releaseHandler()
    }

    fun loadYearData() {
        // Mode 0 selects the demo endpoint and any other value selects the real one; the token
        // header is sent either way.
        val url: String = if (mode == 0) {
            "https://api.example/index.php?a=stat_year_demo"
        } else {
            "https://api.example/index.php?a=stat_year"
        }
        val request = Request.Builder()
            .get()
            .addHeader("token", token)
            .url(url)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { handler?.sendEmptyMessage(2) }
            override fun onResponse(call: Call, response: Response) {
                // runCatching turns an unreadable body, or a top-level value that is not a JSON
                // object, into null. A non-2xx status also goes to the error path, even when its
                // body parses.
                val res = runCatching { JSON.parse(response.body!!.string()) as JSONObject }.getOrNull()
                if (res == null || !response.isSuccessful) {
                    handler?.sendEmptyMessage(2)
                    return
                }
                // A null or empty "data" array is treated as an error rather than as an empty
                // chart.
                val yearData = JSON.parseArray(res.getString("data"), YearStatData::class.java)
                if (yearData != null && yearData.size > 0) {
                    for (item in yearData) {
                        colors.add(item.yearColor)
                        val year = item.year.toString() + "年"
                        val counts: ArrayList<Any> = ArrayList()
                        val index: ArrayList<Any> = ArrayList()
                        // Builds the values in month order. For example, entries month 3 = 5 and
                        // month 7 = 2 give [0,0,5,0,0,0,2,0,0,0,0,0]. Months outside 1..12 are
                        // dropped, and a repeated month appends each of its counts.
                        for (i in 1..12) {
                            for (e in item.monthList) {
                                if (e.month == i) {
                                    counts.add(e.count)
                                    index.add(i)
                                }
                            }
                            // index records which months matched, so a month with no entry gets
                            // exactly one 0.
                            if (!index.contains(i)) {
                                counts.add(0)
                            }
                        }
                        series.add(AASeriesElement()
                            .name(year)
                            .data(counts.toTypedArray())
                        )
                    }
                    // The callback runs on an OkHttp worker thread, so drawing is handed to the
                    // handler instead of touching views here.
                    handler?.sendEmptyMessage(1)
                } else {
                    handler?.sendEmptyMessage(2)
                }
            }

        })
    }

    fun hideProgress(progressBar: ProgressBar) {
        progressBar.visibility = View.GONE
    }

    fun init() {
        // The spinner is shown before the request starts, and the demo dialog opens regardless of
        // whether the request succeeds.
        showProgress(progressBar)
        loadYearData()
        if (mode == 0) {
            showDemoDialog()
        }
    }

    /**
     * 获取屏幕宽度（像素）
     */
    fun computeScreenWidth(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * 将 handler 移除相关 Message, 并清空 handler 的引用
     */
    fun releaseHandler() {
        // A null token removes every pending callback and message of this handler.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    fun showChart() {
        hideProgress(progressBar)
        val aaChartView = view.findViewById<AAChartView>(R.id.chart_view)
        val aaChartModel = AAChartModel()
            .chartType(AAChartType.Column)
            .backgroundColor(AAColor.white)
            .dataLabelsEnabled(false)
            .tooltipValueSuffix("支")
            .stacking(AAChartStackingType.False)
            .yAxisTitle("")
            .colorsTheme(colors.toTypedArray<Any>())
            .categories(arrayOf<String>("1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"))
            .polar(false)
            .series(series.toTypedArray<Any>())
        aaChartView.aa_drawChartWithChartModel(aaChartModel)
    }

    fun showError() {
        hideProgress(progressBar)
        // The error state shows the empty text and hides the chart view.
        view.findViewById<TextView>(R.id.empty_text).visibility = View.VISIBLE
        view.findViewById<AAChartView>(R.id.chart_view).visibility = View.GONE
    }

    /**
     * 显示提示框
     */
    fun showDemoDialog() {
        dialogBuilder.setTitle("演示数据")
        dialogBuilder.setMessage("当前为演示数据, 开通会员可查看自己的真实数据")
        // The button labeled 取消 has an empty handler, so it only closes the dialog.
        dialogBuilder.setPositiveButton("取消") { dialog: DialogInterface, which: Int -> }
        dialogBuilder.setNegativeButton("开通会员") { dialog: DialogInterface, which: Int ->
            channel.invokeMethod("openVipFromData", "")
        }
        dialogBuilder.create().show()
    }

    fun showProgress(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
    }

    companion object {
        const val IMAGE_BASE_URL = "http://img.example/"
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block runs after
     * every property above it is set. If it moved higher, init() and the request callback could
     * reach series, colors or handler before they were assigned.
     */
    init {
        mGlideRequestManager = Glide.with(context)
        screenWidth = computeScreenWidth(context)
        progressBar = view.findViewById(R.id.progress_bar)
        httpClient = OkHttpClient()
        PreferenceUtils.initialize(context)
        init()
    }
}
