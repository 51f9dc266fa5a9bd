/*
 * Shows a bar chart of smoking-age percentages inside a Flutter platform view. Construction
 * inflates the layout, shows the progress bar and starts an asynchronous GET that carries the
 * token header. The OkHttp callback fills names and values, then posts a message to the handler.
 * The handler draws the chart, or only hides the progress bar when the request, the parsing or the
 * data fails. Disposal clears the handler so that late responses post nothing.
 */
package live.loop.smoke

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

class SMAgeViewController constructor(
  context: Context,
  private val token: String,
  args: Map<String?, Any?>?,
) : PlatformView {

  companion object {
    const val IMAGE_BASE_URL = "http://smoke-img.example/"
  }

  private var view: View =
    LayoutInflater.from(context).inflate(R.layout.d, null)

  val screenWidth = readScreenWidth(context)
  val progressBar: ProgressBar = view.findViewById(R.id.e)
  private val client: OkHttpClient = OkHttpClient()
  private val requestManager = Glide.with(context)

  var names: MutableList<String> = mutableListOf()
  var values: MutableList<Any> = mutableListOf()

  /**
   * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
   * controller. This lets the network callback thread hand results back to that thread: what 1
   * draws the chart from the filled lists and what 2 only hides the progress bar.
   */
  private var handler: Handler? = object : Handler() {
    override fun handleMessage(msg: Message) {
      super.handleMessage(msg)
      if (msg.what == 1) {
        renderChart()
      } else if (msg.what == 2) {
        hideProgress(progressBar)
      }
    }
  }

  /**
   * Runs after every property initializer above it, so progressBar and handler already exist when
   * loadData shows the bar and the callback later posts messages.
   */
  init {
    PreferenceUtils.initialize(context)
    // 装载数据
    loadData()
  }

  override fun getView(): View {
    return view
  }

  override fun dispose() {
    clearHandler()
  }

  fun readScreenWidth(context: Context): Int {
    val windowManager =
      context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val metrics = DisplayMetrics()
    display.getMetrics(metrics)
    return metrics.widthPixels
  }

  private fun showProgress(progressBar: ProgressBar) {
    progressBar.visibility = View.VISIBLE
  }

  private fun hideProgress(progressBar: ProgressBar) {
    progressBar.visibility = View.GONE
  }

  private fun loadData() {
    showProgress(progressBar)
    loadAges()
  }

  /**
   * Once pending messages are dropped and the handler is nulled, every handler?.sendEmptyMessage
   * in the callback does nothing, so a response that arrives after dispose never reaches the view.
   */
  private fun clearHandler() {
    handler?.removeCallbacksAndMessages(null)
    handler = null
  }

  fun renderChart() {
    hideProgress(progressBar)

    val chartView = view.findViewById<AAChartView>(R.id.a)
    val aaChartModel = AAChartModel()
      .chartType(AAChartType.Bar)
      .title("平台烟民的烟龄TOP10分布")
      .backgroundColor(AAColor.white)
      .dataLabelsEnabled(false)
      .tooltipValueSuffix("%")
      .yAxisTitle("")
      .colorsTheme(arrayOf("#00adb5"))
      .categories(names.toTypedArray())
      .series(
        arrayOf(
          AASeriesElement()
            .name("占比")
            .allowPointSelect(false)
            .data(values.toTypedArray())
        )
      )
    chartView.aa_drawChartWithChartModel(aaChartModel)
  }

  private fun loadAges() {
    val request = Request.Builder()
      .get()
      .addHeader("token", token)
      .url("https://smk.example/index.php?a=stat_age")
      .build()
    client.newCall(request).enqueue(object : Callback {
      override fun onResponse(call: Call, response: Response) {
        val body = response.body
        // A null body, malformed text or JSON that is not an object all become null through
        // runCatching. That null takes the same hide-only path as an unsuccessful status.
        val json = runCatching { JSON.parse(body!!.string()) as JSONObject }.getOrNull()
        if (json == null || !response.isSuccessful) {
          handler?.sendEmptyMessage(2)
          return
        }
        val items = JSON.parseArray(json.getString("data"), StatItem::class.java)
        if (items != null && items.size > 0) {
          for (item in items) {
            // For years = 3 the category is "3年" and the point is the pair ["3年烟龄", percent], so
            // the axis label and the tooltip label differ only by their suffix.
            names.add(String.format("%d年", item.years))
            values.add(listOf(
              String.format("%d年烟龄", item.years),
              item.percent
            ))
          }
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
}
