package live.loop.smoke

import android.os.Looper
import io.flutter.plugin.platform.PlatformView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter (Dart) side for the tests and the start example: launches MainActivity and shows its views. */
class FlutterSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The method calls the views sent to the Dart side, as "channel: method(arguments)". */
    val sentCalls: List<String> get() = activity.flutterEngine.dartExecutor.sentCalls

    fun show(viewType: String, params: Map<String, Any>): PlatformView {
        val factory = activity.flutterEngine.platformViewsController.registry.getFactory(viewType)
            ?: error("no view type $viewType")
        // Every view gets id 1.
        val view = factory.create(activity, 1, params)
        // Replaces the content, so the activity shows only the latest view.
        activity.setContentView(view.view)
        return view
    }

    /** Waits until a view's answer is handed on to the main looper, which the caller has run until idle, and runs nothing of it. */
    fun awaitAnswer() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        // The looper stops being idle once something is posted to it, and this loop never runs
        // that task. The caller must idle the looper first, or a leftover task ends the wait at
        // once.
        while (looper.isIdle) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the answer" }
            Thread.sleep(10)
        }
    }

    companion object {
        /** Runs the main looper, to which the views hand their answers on, until [done] holds. */
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for the view" }
                // idleFor moves the paused looper's clock on, so delayed posts run too. The sleep
                // gives the server and worker threads time to post.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}

/**
 * The app's backend on this machine: answers a request by the name of the file that holds its answer
 * ("<a>.json", "<a>_<page>.json" for the map's pages, the image's name for an avatar), and keeps the requests.
 */
class Backend(private val answer: (String) -> Buffer?) : Dispatcher() {
    /** Answers from the JSON texts of [answers], by file name. */
    constructor(answers: Map<String, String>) : this({ name -> answers[name]?.let { Buffer().writeUtf8(it) } })

    /**
     * dispatch runs on the server's threads while tests read on their own, hence a copy-on-write
     * list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        val url = request.requestUrl!!
        val a = url.queryParameter("a")
        val name = when {
            // With no "a" query, the name is the last path segment up to '!', so "/x-1.png!w60"
            // gives "x-1.png".
            a == null -> url.pathSegments.last().substringBefore('!')
            // For example, a=map_user_v3&page=1 gives "map_user_v3_1.json".
            url.queryParameter("page") != null -> "${a}_${url.queryParameter("page")}.json"
            else -> "$a.json"
        }
        val body = answer(name) ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody(body)
    }

    /** Each request made so far: its query without "a=" (its path for an image), and its token header if any. */
    fun calls(): List<String> = requests.map { request ->
        val url = request.requestUrl!!
        (url.query?.removePrefix("a=") ?: url.encodedPath) + (request.getHeader("token")?.let { " token=$it" } ?: "")
    }
}
