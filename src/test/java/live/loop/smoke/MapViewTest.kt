/*
 * Drives the map view, and the older NativeView, against a local backend that serves a fixed
 * notice and two user pages. It checks the markers, avatars, progress text, notice, map type,
 * location and disposal. The answer lambda blocks on one semaphore for page requests and one for
 * avatar images, so a test can drain one, watch the view while those requests hang, then release
 * permits one by one. PreferenceUtils is reset before each test because the notice depends on its
 * stored version and close flag. Teardown releases every permit before it closes both servers.
 */
package live.loop.smoke

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.example.timeout.NativeView
import com.example.timeout.PreferenceUtils
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayOutputStream
import java.util.concurrent.Semaphore
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    /**
     * user_count 3 and user_limit 2 go with the two pages the tests expect, page=0 and page=1.
     * limitString and totalString are the texts the progress line is expected to show after a page
     * and at the end.
     */
    private val notice = """{"data":{"notice":"欢迎","version":"2","user_count":"3","user_limit":2,
        "limitString":"第%d页, 剩%d页","totalString":"全部加载完成"}}"""
    private val avatar = "a${System.nanoTime()}" // Glide keeps the images it loaded from one test to the next
    /**
     * Keys follow Backend's file names for the pages. 小李 has an empty avatar, so only two of the
     * three markers ever get an image.
     */
    private val answers = mapOf(
        "map_notice_v1.json" to notice,
        "map_user_v3_0.json" to """{"data":[{"username":"老王","avatar":"$avatar-1.png","latitude":39.9,"longitude":116.4},
            {"username":"小李","avatar":"","latitude":31.2,"longitude":121.5}]}""",
        "map_user_v3_1.json" to """{"data":[{"username":"阿强","avatar":"$avatar-2.png","latitude":23.1,"longitude":113.3}]}""")
    /**
     * With 100 permits, every request gets through unless a test drains them. The answer lambda
     * runs on the server's dispatch thread, so a drained semaphore holds that answer until a
     * release.
     */
    private val pages = Semaphore(100)
    private val images = Semaphore(100)
    private val backend = Backend { name ->
        if (name.startsWith("map_user_v3")) pages.acquire()
        if (name.endsWith(".png")) images.acquire()
        // Every .png name gets the same generated image, whichever user it belongs to.
        if (name.endsWith(".png")) Buffer().write(avatarPng()) else answers[name]?.let { Buffer().writeUtf8(it) }
    }
    /**
     * Both servers share this backend, so its calls() list holds the avatar requests as well as
     * the API ones.
     */
    private val https = LocalNet.https(backend)
    private val http = LocalNet.http(backend)
    private val side = FlutterSide()

    @Before
    fun clearNoticePrefs() {
        PreferenceUtils.initialize(side.activity)
        PreferenceUtils.setVersionCode(null)
        PreferenceUtils.setCloseStatus(false)
    }

    @After
    fun stopServers() {
        // Releasing every permit first means no dispatch thread is left waiting in acquire when
        // the servers close.
        pages.release(100)
        images.release(100)
        https.close()
        http.close()
    }

    private fun show(): PlatformView = side.show("android_map", mapOf("token" to "t"))

    /**
     * R.id.g is the map in this view's layout; the older NativeView's map is R.id.map_view.
     */
    private fun PlatformView.map(): AMap = view.findViewById<MapView>(R.id.g).map

    private fun PlatformView.text(id: Int): TextView = view.findViewById(id)

    /**
     * A 60 by 60 PNG, the width the avatar requests ask for with their !w60 suffix.
     */
    private fun avatarPng(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Converts a dp value to pixels at the activity's density, for the expected avatar width and
     * the slider's 5 dp margin.
     */
    private fun dp(value: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, side.activity.resources.displayMetrics).toInt()

    @Test
    fun showsTheUsersOfEveryPageWithTheirAvatars() {
        // With no image permits the avatars hang, so the placeholder can be checked on all three
        // markers once both pages are in.
        images.drainPermits()
        val view = show()
        FlutterSide.idleUntil { view.text(R.id.l).text == "全部加载完成" }
        val markers = view.map().mapScreenMarkers
        assertEquals(List(3) { R.drawable.h }, markers.map { it.icons[0].resourceId })
        // Two permits, one each for the two users that have an avatar.
        images.release(2)
        FlutterSide.idleUntil { markers.count { it.icons[0].bitmap != null } == 2 }

        assertEquals(listOf("老王", "小李", "阿强"), markers.map { it.title })
        assertEquals(39.9, markers[0].position.latitude, 0.0)
        assertEquals(113.3, markers[2].position.longitude, 0.0)
        // The 60 px image is drawn at 20 dp on the marker.
        assertEquals(dp(20f), markers[2].icons[0].bitmap.width)
        assertEquals(R.drawable.h, markers[1].icons[0].resourceId)
        // calls() drops the leading a=, and these requests carry no token header, which would add
        // " token=t". Avatar calls show as their path and can finish in any order, hence the set.
        assertEquals(listOf("map_notice_v1", "map_user_v3&page=0", "map_user_v3&page=1"),
            backend.calls().filter { !it.endsWith("!w60") })
        assertEquals(setOf("/$avatar-1.png!w60", "/$avatar-2.png!w60"), backend.calls().filter { it.endsWith("!w60") }.toSet())
    }

    @Test
    fun theOlderMapViewAddsEveryPageOnTheMainThreadAndStopsAtTheLast() {
        // The older view is built directly with null parameters and uses its own ids for the total
        // text and the map.
        val view = NativeView(side.activity, 1, null)
        side.activity.setContentView(view.view)
        FlutterSide.idleUntil { view.text(R.id.tv_total_count).text == "全部加载完成" }
        val markers = view.view.findViewById<MapView>(R.id.map_view).map.mapScreenMarkers
        FlutterSide.idleUntil { markers.count { it.icons[0].bitmap != null } == 2 }
        assertEquals(listOf("老王", "小李", "阿强"), markers.map { it.title })
        assertEquals(listOf("map_notice_v1", "map_user_v3&page=0", "map_user_v3&page=1"),
            backend.calls().filter { !it.endsWith("!w60") })
    }

    @Test
    fun anAvatarAlreadyLoadedSquareIsStillCutRoundForItsMarker() {
        var square: Bitmap? = null
        // Glide loads the first avatar, center-cropped to 20 dp, under the same URL form the view
        // requests. The marker's bitmap must then be a different object from this square one.
        Glide.with(side.activity).asBitmap().apply(RequestOptions().transform(CenterCrop()).override(dp(20f)))
            .load("http://img.example/$avatar-1.png!w60").into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) { square = resource }
            })
        FlutterSide.idleUntil { square != null }
        val markers = show().map().mapScreenMarkers
        FlutterSide.idleUntil { markers.isNotEmpty() && markers[0].icons[0].bitmap != null }
        assertNotSame(square, markers[0].icons[0].bitmap)
    }

    @Test
    fun showsTheProgressOfEachPageThenTheFinishText() {
        // Each page request now waits for one release, so every progress text can be seen before
        // the next page arrives.
        pages.drainPermits()
        val view = show()
        val progress = view.text(R.id.l)
        FlutterSide.idleUntil { progress.text == "正在加载第1页, 还剩1页" }
        pages.release()
        FlutterSide.idleUntil { progress.text == "第2页, 剩0页" }
        pages.release()
        FlutterSide.idleUntil { progress.text == "全部加载完成" }
    }

    @Test
    fun showsTheNoticeOfANewVersionUntilItIsClosed() {
        // An older stored version with the close flag set: the new notice must show again and
        // clear that flag.
        PreferenceUtils.setVersionCode("1")
        PreferenceUtils.setCloseStatus(true)
        val first = show()
        val notice = first.text(R.id.i)
        FlutterSide.idleUntil { notice.text == "欢迎" }
        assertEquals(View.VISIBLE, notice.visibility)
        assertFalse(PreferenceUtils.getCloseStatus())

        first.view.findViewById<View>(R.id.d).performClick()
        assertEquals(View.GONE, notice.visibility)

        // A second view gets the same notice but keeps it hidden, so the close is remembered
        // through PreferenceUtils.
        val again = show().text(R.id.i)
        FlutterSide.idleUntil { again.text == "欢迎" }
        assertEquals(View.GONE, again.visibility)
    }

    @Test
    fun switchesTheMapTypeAndSlidesTheFrontView() {
        val view = show()
        val front = view.text(R.id.h)
        // The slider's width is set only after layout, so the test waits for it; the width should
        // match the R.id.k text.
        FlutterSide.idleUntil { front.layoutParams.width > 0 }
        assertEquals(view.text(R.id.k).measuredWidth, front.layoutParams.width)

        view.text(R.id.j).performClick()
        val background = view.view.findViewById<View>(R.id.f)
        // The slider's end position is the background width minus its own width minus 5 dp. For
        // example, 300 px and 100 px with 5 dp at 10 px give 190.
        val end = (background.measuredWidth - front.measuredWidth - dp(5f)).toFloat()
        FlutterSide.idleUntil { front.translationX == end }
        assertEquals(AMap.MAP_TYPE_SATELLITE, view.map().mapType)

        view.text(R.id.k).performClick()
        FlutterSide.idleUntil { front.translationX == 0f }
        assertEquals(AMap.MAP_TYPE_NORMAL, view.map().mapType)
    }

    @Test
    fun showsTheDeviceLocationOrLogsWhyThereIsNone() {
        // With no device location, the map has none and the view logs under AmapErr.
        assertNull(show().map().myLocation)
        assertTrue(ShadowLog.getLogsForTag("AmapErr").any { it.msg.startsWith("定位失败,6") })

        val manager = side.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.6; longitude = 104.1 }
        // Once the shadow LocationManager has a location, a newly shown view's map reports it.
        shadowOf(manager).simulateLocation(here)
        val location = show().map().myLocation
        assertEquals(30.6, location.latitude, 0.0)
        assertEquals(104.1, location.longitude, 0.0)
    }

    @Test
    fun disposeStopsThePagesAndReleasesTheMap() {
        // Holding the pages lets the view be disposed while page 0 is in flight.
        pages.drainPermits()
        val view = show()
        val map = view.map()
        FlutterSide.idleUntil { backend.calls().contains("map_user_v3&page=0") }
        view.dispose()
        pages.release()
        // Gives the held answer time to come back and be handed on, then runs the looper. By then
        // disposal must have dropped the answer, asked for no page 1 and turned my-location off.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, map.mapScreenMarkers.size)
        assertEquals(listOf("map_notice_v1", "map_user_v3&page=0"), backend.calls())
        assertFalse(map.isMyLocationEnabled)
    }
}
