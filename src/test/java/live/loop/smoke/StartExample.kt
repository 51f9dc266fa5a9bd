/*
 * Runs one platform view by hand. The view type, token, mode and input folder come from system
 * properties, the backend answers each request from the file of that name, and the view runs until
 * the requests stop. It then prints the requests; for a map, its notice, progress, type, location
 * and markers; and for a chart, its model. It also prints any spinning progress bar, empty text,
 * demo dialog and channel calls. A dialog button whose text matches -Dbutton is pressed before the
 * channel calls are printed, so its call shows among them.
 */
package live.loop.smoke

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.amap.api.maps.MapView
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import com.github.aachartmodel.aainfographics.aachartcreator.AASeriesElement
import java.io.File
import okio.Buffer
import okio.source
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start example (see README): launches MainActivity as the Flutter app would, shows the view type given by
 * -Dview with -Dtoken and -Dmode (default 0), answers the backend from the files in the folder -Dinputs, and
 * prints what the view shows. -Dbutton presses that button of the demo dialog.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val viewType = System.getProperty("view") ?: error("give -Dview=<view type>")
        val inputs = File(System.getProperty("inputs") ?: error("give -Dinputs=<folder>"))
        // A name with no such file gives null, which Backend answers with a 404.
        val backend = Backend { name -> File(inputs, name).takeIf { it.isFile }?.let { Buffer().apply { writeAll(it.source()) } } }
        // Both servers stay open until show() returns, and they close in reverse order.
        LocalNet.https(backend).use { LocalNet.http(backend).use { show(viewType, backend) } }
    }

    private fun show(viewType: String, backend: Backend) {
        val side = FlutterSide()
        val params = mapOf("token" to (System.getProperty("token") ?: "example-token"),
            "mode" to (System.getProperty("mode") ?: "0").toInt())
        val root = side.show(viewType, params).view
        settle(backend)
        println("== $viewType $params")
        println("requests: ${backend.calls().joinToString()}")
        // Only the map layout has R.id.g, so map and chart views take different branches below.
        val map = root.findViewById<MapView>(R.id.g)?.map
        if (map != null) {
            println("notice: ${root.findViewById<TextView>(R.id.i).shown()}")
            println("progress: ${root.findViewById<TextView>(R.id.l).text}")
            println("map type: ${map.mapType}, my location: ${map.myLocation}")
            for (marker in map.mapScreenMarkers) {
                val icon = marker.icons[0]
                // An avatar prints its size; a marker still on its placeholder prints the
                // drawable's resource name.
                val iconText = icon.bitmap?.let { "avatar ${it.width}x${it.height}" }
                    ?: "placeholder @drawable/${side.activity.resources.getResourceEntryName(icon.resourceId)}"
                println("marker: ${marker.title} at ${marker.position}, $iconText")
            }
        }
        val chart = root.findViewById<AAChartView?>(R.id.a) ?: root.findViewById<AAChartView?>(R.id.chart_view)
        chart?.chartModel?.run {
            println("chart: $chartType" + listOfNotNull(title, subtitle).joinToString("") { ", $it" })
            println("categories: ${categories?.toList()}")
            println("colors: ${colorsTheme?.toList()}")
            series!!.map { it as AASeriesElement }.forEach { println("series ${it.name}: ${it.data!!.toList()}") }
        }
        val progress = root.findViewById<ProgressBar?>(R.id.e) ?: root.findViewById<ProgressBar?>(R.id.progress_bar)
        if (progress?.visibility == View.VISIBLE) println("loading: the progress bar still turns")
        root.findViewById<TextView>(R.id.empty_text)?.takeIf { it.visibility == View.VISIBLE }?.let { println("empty: ${it.text}") }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null && dialog.isShowing) {
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { dialog.getButton(it) }
            println("dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message} / buttons ${buttons.map { it.text }}")
            // If no button text matches, nothing is clicked; the looper then runs any click's
            // effects.
            buttons.firstOrNull { it.text == System.getProperty("button") }?.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("channel calls: ${side.sentCalls}")
    }

    private fun TextView.shown() = if (visibility == View.VISIBLE) text else "(hidden) $text"

    /** Runs the views until the backend has had no request for a while and their answers are drawn. */
    private fun settle(backend: Backend) {
        // count starts at -1, so the first check always records the current size. The wait ends
        // once no new request has come for over 1500 ms: requests at 0, 200 and 400 ms end it
        // about 1900 ms in, within idleUntil's 20 s limit.
        var count = -1
        var quietSince = System.currentTimeMillis()
        FlutterSide.idleUntil {
            if (backend.requests.size != count) {
                count = backend.requests.size
                quietSince = System.currentTimeMillis()
            }
            System.currentTimeMillis() - quietSince > 1500
        }
    }
}
