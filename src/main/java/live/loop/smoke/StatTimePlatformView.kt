/*
 * Shows an area-spline chart comparing hourly cigarette counts for today and yesterday inside a
 * Flutter platform view. mode picks the source: 0 loads demo data and also opens a dialog whose
 * membership button calls into Dart over the android_stat_time MethodChannel, while any other
 * value loads the user's own data. Construction runs loadData, which shows the spinner and
 * enqueues an OkHttp GET. The worker-thread callback fills todayData and yesterdayData, then posts
 * message 1 to draw the chart or 2 to hide the spinner through a Handler that dispose clears.
 */
package live.loop.smoke

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartType
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import com.github.aachartmodel.aainfographics.aatools.AAColor

import com.example.timeout.PreferenceUtils
import core.DailyStat

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class StatTimePlatformView : PlatformView {
    private var view: View
    private val token: String
    /**
     * 0 selects the demo endpoint and the demo dialog; every other value selects the real endpoint
     * with no dialog.
     */
    private val mode: Int
    val screenWidth: Int
    val progressBar: ProgressBar
    private val httpClient = OkHttpClient()
    private val glideManager: RequestManager
    /**
     * Built on the engine's binary messenger, so the Dart side must register a handler under the
     * same channel name for openVipFromData to be received.
     */
    val channel: MethodChannel
    /**
     * One builder is kept for the view's lifetime; showDemoDialog sets its fields and creates a
     * fresh dialog from it on each call.
     */
    val dialogBuilder: AlertDialog.Builder

    /**
     * Entries are ["<hour> 点", count] pairs added by fetchStats, one per hourly record.
     */
    var todayData = mutableListOf<Any>()                        // 当日实时抽烟量
    var yesterdayData = mutableListOf<Any>()                    // 昨日实时抽烟量
    /**
     * Nullable so that removeHandler can drop it; senders use ?. so posts after dispose are
     * skipped.
     */
    private var handler: Handler?                               // 消息处理器

    companion object {
        private const val imageBaseUrl = "http://img.vendor.example/";
    }

    constructor(context: Context, token: String, mode: Int, flutterEngine: FlutterEngine, parameters : Map<String, Any>?) {
        view = LayoutInflater.from(context).inflate(R.layout.d, null)
        this.token = token
        this.mode = mode
        this.channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_stat_time")
        this.dialogBuilder = AlertDialog.Builder(context)
        screenWidth = computeScreenWidth(context)

        progressBar = view.findViewById(R.id.e)

        glideManager = Glide.with(context)

        // Handler() with no Looper binds to the constructing thread, the UI thread for platform
        // views, so chart and spinner changes from the worker-thread callback go through these
        // messages.
        handler = @SuppressLint("HandlerLeak")
        object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // 1 draws the chart (showChart hides the spinner itself); 2 only hides the spinner
                // on failure or missing data.
                when (msg.what) {
                    1 -> showChart()
                    2 -> hideProgressBar(progressBar)
                    else -> {}
                }
            }
        }
        PreferenceUtils.initialize(context)

        //  加载数据
        loadData()
    }

    /**
     * Called by Flutter on teardown; only the Handler is released.
     */
    override fun dispose() {
        removeHandler()
    }

    /**
     * 获取抽样统计数据
     */
    fun fetchStats() {
        // mode 0 requests demo figures; any other mode requests the caller's own data using the
        // token header.
        val url = if (mode == 0) {
            "https://api.vendor.example/index.php?a=stat_day_demo_v1"
        } else {
            "https://api.vendor.example/index.php?a=stat_day_v1"
        }
        val request = Request.Builder()
            .get()
            .addHeader("token", token)
            .url(url)
            .build()
        httpClient.newCall(request).enqueue(object : Callback{
            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                // Malformed text, or a top-level value that fails the JSONObject cast, becomes
                // null, and like a non-2xx status it only hides the spinner.
                val json = runCatching { JSON.parse(result) as JSONObject }.getOrNull()
                if (json == null || !response.isSuccessful) {
                    handler?.sendEmptyMessage(2)
                    return
                }
                // 处理返回的数据
                val stat = JSON.parseObject(json.getString("data"), DailyStat::class.java)
                if (stat != null) {
                    for (s in stat.today) {
                        // Hour 9 with count 3 becomes ["9 点", 3]; 点 means o'clock, so each point
                        // is named by its hour.
                        val data = listOf(String.format("%s 点", s.hour), s.count)
                        todayData.add(data)
                    }

                    for (s in stat.yesterday) {
                        val data = listOf(String.format("%s 点", s.hour), s.count)
                        yesterdayData.add(data)
                    }
                    // Posted only after both lists are filled, so the chart reads complete series.
                    handler?.sendEmptyMessage(1)
                } else {
                    handler?.sendEmptyMessage(2)
                }
            }

            // Network errors only hide the spinner; nothing is shown to the user.
            override fun onFailure(call: Call, e: IOException) {
                handler?.sendEmptyMessage(2)
            }

        })
    }

    /**
     * 获取 该视图 实例
     */
    override fun getView(): View {
        return view
    }

    /**
     * 计算屏幕宽度：单位像数 px
     */
    fun computeScreenWidth(context: Context) : Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        display.getMetrics(dm)
        return dm.widthPixels
    }

    /**
     * 隐藏加载动画
     */
    fun hideProgressBar(progressBar: ProgressBar) {
        progressBar.visibility = View.GONE
    }

    /**
     * 数据获取
     */
    fun loadData() {
        //  显示加载动画
        showProgressBar(progressBar)
        //  请求数据
        fetchStats()

        // The demo dialog opens right after the request is enqueued, so it appears over the
        // spinner whether or not the request later succeeds.
        if (mode == 0) {
            showDemoDialog()
        }
    }

    /**
     * 清除所有的 消息和回调
     */
    fun removeHandler() {
        // Passing null removes every pending message and callback, so a queued draw or hide never
        // runs after dispose.
        handler?.let {
            it.removeCallbacksAndMessages(null)
        }
        handler = null
    }

    /**
     * 显示图表
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    fun showChart() {
        //  关闭加载动画
        hideProgressBar(progressBar)
        val aaChartView: AAChartView = view.findViewById(R.id.a)
        // Colours follow series order, so yesterday, listed first, takes #FD687D and today takes
        // #00adb5; both series use the same hour names for their points, and the tooltip appends 支
        // (cigarettes) to each count.
        val aaChartModel : AAChartModel = AAChartModel()
            .title("近两日每小时抽烟量对比")                                //图表主标题
            .chartType(AAChartType.Areaspline)                 //设置图表的类型(区域填充样式的曲线图)
            .backgroundColor(AAColor.white)
            .dataLabelsEnabled(false)                                //是否显示数字并在拐点处展示
            .tooltipValueSuffix("支")                          //浮动提示框单位后缀
            .yAxisTitle("")                                //设置 Y 轴标题
            .colorsTheme(arrayOf("#FD687D", "#00adb5"))
            .series(arrayOf(
                AASeriesElement()
                    .name("昨日抽烟量")
                    .allowPointSelect(false)
                    .data(yesterdayData.toTypedArray()),
                AASeriesElement()
                    .name("当日抽烟量")
                    .allowPointSelect(false)
                    .data(todayData.toTypedArray())
            ))

        aaChartView.aa_drawChartWithChartModel(aaChartModel)
    }

    /**
     * 演示模式弹出框
     */
    fun showDemoDialog() {
        dialogBuilder.setTitle("演示数据")
        dialogBuilder.setMessage("当前为演示数据, 开通会员可查看自己的真实数据")
        // Labelled 取消 (cancel); the empty lambda means a tap only closes the dialog.
        dialogBuilder.setPositiveButton("取消") { _, _ ->

        }
        // Labelled 开通会员 (become a member); it invokes openVipFromData on the Dart side and
        // registers no result callback.
        dialogBuilder.setNegativeButton("开通会员") { dialog, which ->
            channel.invokeMethod("openVipFromData", "")
        }
        // A new dialog is created from the shared builder on each call.
        dialogBuilder.create().show()
    }

    /**
     * 展示进度条
     */
    fun showProgressBar(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
    }
}
