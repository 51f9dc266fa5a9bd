/*
 * Shows a pie chart of the platform's smoker sex split inside a Flutter platform view. The
 * constructor inflates the layout, builds a Handler and then calls loadData, which shows the
 * progress bar and enqueues an OkHttp GET that carries the token header. The worker-thread
 * callback parses the JSON, appends [label, percent] pairs to data, and posts message 1 to draw
 * the chart or message 2 to only hide the spinner. dispose clears and nulls the Handler, so
 * responses that arrive later post nothing.
 */
package live.loop.smoke

import android.annotation.SuppressLint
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
import common.StatItem

import io.flutter.plugin.platform.PlatformView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SexStatPlatformView : PlatformView {
    private var view: View
    private val token: String
    val screenWidth: Int
    val progressBar: ProgressBar
    private val httpClient = OkHttpClient()
    private val glideManager: RequestManager

    var categories = mutableListOf<String>()                    // x轴标签
    /**
     * Each entry is a two-element list [label, percent] appended by fetchStats; the chart reads
     * each one as a named point.
     */
    var data = mutableListOf<Any>()                             // 对应x轴标签的抽样量
    /**
     * Nullable so that removeHandler can drop it; every sender uses ?. so nothing is posted after
     * dispose.
     */
    private var handler: Handler?                               // 消息处理器

    companion object {
        private const val imageBaseUrl = "http://img.vendor.example/"
    }

    @SuppressLint("CutPasteId")
    constructor(context: Context, token: String, parameters : Map<String, Any>?) {
        view = LayoutInflater.from(context).inflate(R.layout.d, null)
        this.token = token
        screenWidth = computeScreenWidth(context)

        // Must be found before loadData runs at the end of the constructor, because loadData makes
        // it visible.
        progressBar = view.findViewById(R.id.e)

        glideManager = Glide.with(context)

        // Handler() with no Looper binds to the constructing thread, which is the UI thread for
        // Flutter platform views, so the OkHttp callback on a worker thread touches views only
        // through these messages.
        handler = @SuppressLint("HandlerLeak")
        object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // 1 means data arrived and the chart is drawn (showChart also hides the spinner);
                // 2 means failure or empty data, so only the spinner is hidden.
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
     * 获取抽样统计数据
     */
    fun fetchStats() {
        val request = Request.Builder()
            .get()
            .addHeader("token", token)
            .url("https://api.vendor.example/index.php?a=stat_sex")
            .build()
        httpClient.newCall(request).enqueue(object : Callback{
            override fun onResponse(call: Call, response: Response) {
                val result = response.body!!.string()
                // runCatching turns both malformed text and a top-level value that is not an
                // object (a JSON array fails the cast) into null, so either case takes the failure
                // path below.
                val json = runCatching { JSON.parse(result) as JSONObject }.getOrNull()
                if (json == null || !response.isSuccessful) {
                    handler?.sendEmptyMessage(2)
                    return
                }
                // 处理返回的数据
                val items = JSON.parseArray(json.getString("data"),
                    StatItem::class.java)
                // An absent or empty data array takes the failure path and only hides the spinner.
                if (items != null && items.size > 0) {
                    for (m in items) {
                        // sex 0 maps to 女 (female), 1 to 男 (male), and any other value to 保密
                        // (undisclosed); for example sex=1 with percent=40 becomes ["男", 40], one
                        // pie slice.
                        if (m.sex == 0) {
                            data.add(listOf("女", m.percent))
                        } else if (m.sex == 1) {
                            data.add(listOf("男", m.percent))
                        } else {
                            data.add(listOf("保密", m.percent))
                        }
                    }

                    // Posted only after every item has been appended, so showChart on the UI
                    // thread reads a complete list.
                    handler?.sendEmptyMessage(1)
                } else {
                    handler?.sendEmptyMessage(2)
                }
            }

            // Network errors such as a timeout or no connection also only hide the spinner; no
            // message is shown to the user.
            override fun onFailure(call: Call, e: IOException) {
                handler?.sendEmptyMessage(2)
            }

        })
    }

    /**
     * Called by Flutter when the view is torn down; only the Handler is released here.
     */
    override fun dispose() {
        removeHandler()
    }

    /**
     * 计算屏幕宽度：单位像数 px
     */
    fun computeScreenWidth(context: Context) : Int {
        // Full width in raw pixels of the default display, not in density-independent units.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val dm = DisplayMetrics()
        display.getMetrics(dm)
        return dm.widthPixels
    }

    override fun getView(): View {
        return view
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
    }

    /**
     * 清除所有的 消息和回调
     */
    fun removeHandler() {
        // Passing null removes every pending message and callback, so a queued 1 or 2 is dropped
        // before the view goes away.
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
        // Slices take colours from colorsTheme in order, so a slice listed first, such as the
        // female one when sex 0 comes first, is #eeeeee; the tooltip appends % to the raw percent,
        // and innerSize 1% leaves only a pinhole in the centre.
        val aaChartModel : AAChartModel = AAChartModel()
            .chartType(AAChartType.Pie)                             //图表类型
            .title("平台烟民性别占比")                                //图表主标题
            .backgroundColor(AAColor.white)                 //图表背景色
            .dataLabelsEnabled(false)
            .tooltipValueSuffix("%")                                //浮动提示框单位后缀
            .yAxisTitle("")                                //设置 y 轴标题
            .colorsTheme(arrayOf("#eeeeee", "#ff5722", "#00adb5"))
            .categories(categories.toTypedArray()) // 设置X轴数据
            .series(arrayOf(
                AASeriesElement()
                    .name("占比")
                    .innerSize("1%")                           // 饼图内环尺寸
                    .allowPointSelect(false)
                    .data(data.toTypedArray())
            ))

        // Runs on the UI thread, because it is reached only through message 1.
        aaChartView.aa_drawChartWithChartModel(aaChartModel)

    }

    /**
     * 展示进度条
     */
    fun showProgressBar(progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
    }

}
