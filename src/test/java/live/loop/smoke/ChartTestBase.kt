package live.loop.smoke

import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartModel
import com.github.aachartmodel.aainfographics.aachartcreator.AAChartView
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.Semaphore
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf

/** What the chart tests share: the backend, the Flutter side, and a chart view under either layout's ids. */
abstract class ChartTestBase {
    protected val answers = mutableMapOf<String, String>()
    private val holding = Semaphore(1) // held while a view is being shown, so that its answer comes after
    /**
     * Each request waits for the single permit and gives it back at once, so answers pass straight
     * through unless a test holds the permit. A file name with no answer gives null, which Backend
     * turns into a 404.
     */
    protected val backend = Backend { name -> holding.acquire(); holding.release(); answers[name]?.let { Buffer().writeUtf8(it) } }
    private val https = LocalNet.https(backend)
    protected val side = FlutterSide()

    @After
    fun stopServer() = https.close()

    protected fun show(viewType: String, mode: Int = 1) = side.show(viewType, mapOf("token" to "t7", "mode" to mode))

    /**
     * Tries chart_view first and falls back to the other id when the layout has no chart_view.
     */
    protected fun PlatformView.chart(): AAChartView = view.findViewById(R.id.chart_view) ?: view.findViewById(R.id.a)

    protected fun PlatformView.progressBar(): ProgressBar = view.findViewById(R.id.progress_bar) ?: view.findViewById(R.id.e)

    /** Shows [viewType] with [data] as the answer of [endpoint], and returns the model it draws. */
    protected fun drawn(viewType: String, endpoint: String, data: String): AAChartModel {
        // Backend looks up the file by the request's "a" query plus ".json", and the view reads
        // its data under "data".
        answers["$endpoint.json"] = """{"data":$data}"""
        val view = show(viewType)
        FlutterSide.idleUntil { view.chart().chartModel != null }
        assertEquals(View.GONE, view.progressBar().visibility)
        // Exactly one request, carrying the token that show() passes.
        assertEquals(listOf("$endpoint token=t7"), backend.calls())
        return view.chart().chartModel!!
    }

    /** Each view, its answer unreadable or its request failed, hides its progress bar, draws nothing and shows any empty text. */
    protected fun assertNoChartForAnUnreadableAnswerOrAFailedRequest(endpoints: Map<String, String>) {
        endpoints.values.forEach { answers["$it.json"] = "<html>502 Bad Gateway</html>" }
        for (serverUp in listOf(true, false)) {
            // The HTTPS server is closed for good here, so the round with unreadable answers has
            // to come first.
            if (!serverUp) https.close()
            for (viewType in endpoints.keys) {
                val view = show(viewType)
                FlutterSide.idleUntil { view.progressBar().visibility == View.GONE }
                assertNull(view.chart().chartModel)
                // Checked only in layouts that have an empty text.
                view.view.findViewById<TextView?>(R.id.empty_text)?.let { assertEquals(View.VISIBLE, it.visibility) }
            }
        }
    }

    /** Each view, disposed once its answer is handed on, draws nothing of it. */
    protected fun assertDisposeDropsTheAnswer(viewTypes: Collection<String>) {
        for (viewType in viewTypes) {
            // Holding the permit blocks the backend until the view is shown and idle. The answer
            // is then let go, seen posted to the main looper, and disposed of before it runs.
            holding.acquire()
            val view = show(viewType)
            shadowOf(Looper.getMainLooper()).idle()
            holding.release()
            side.awaitAnswer()
            view.dispose()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(view.chart().chartModel)
            assertEquals(View.VISIBLE, view.progressBar().visibility)
        }
    }
}
