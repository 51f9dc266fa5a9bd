/*
 * Embeds an AMap map in a Flutter platform view, shows the device's own location dot, and pages
 * through a remote user list to place markers with round avatar icons. Construction inflates the
 * layout, wires the views and map, and fetches a notice whose data sets the page count, the
 * progress strings and the notice text. That response starts page 0, and each page response queues
 * handler message 1 for the next page until the last page queues message 2. Network callbacks pass
 * UI work to the handler, and the state field, set to 1 by dispose, stops later page loads, marker
 * adds and icon updates.
 */
package live.loop.smoke

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorInt

import com.bumptech.glide.request.target.SimpleTarget

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.Transition
import com.example.timeout.CenterCropCircleTransform
import com.example.timeout.PreferenceUtils

import io.flutter.plugin.platform.PlatformView

import java.io.IOException

import kotlin.math.ceil

import common.MapUser
import common.NoticeResponse

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Acts as the map's LocationSource, so the map asks it for positions, and as an
 * AMapLocationListener, so it receives the fixes it forwards.
 */
class AmapPlatformView(
    context: Context,
    viewId: Int,
    params: Map<String, Any>?
) : PlatformView, View.OnClickListener,
    AMapLocationListener, LocationSource {
    /**
     * Inflated once in init; getView returns this same instance every time.
     */
    private val view: View

    private var map: AMap? = null
    private lateinit var mMapView: MapView

    private lateinit var mProgressTv: TextView
    private lateinit var mNoticeTipTv: TextView
    internal lateinit var mStandardTv: TextView
    private lateinit var mNightTv: TextView
    /**
     * Sliding white thumb behind the standard and night labels, moved by slideFrontView.
     */
    internal lateinit var mFrontView: TextView

    private var totalPage = 0
    private var currentPage = 0
    private var progressFormat: String? = null
    private var finishText: String? = null
    /**
     * Read by onClick to place the thumb at the right end; nothing in this class assigns it, so it
     * stays 0 until set from elsewhere.
     */
    internal var totalWidth = 0

    /**
     * 0 while live, 1 after dispose; every async path checks it before touching the map.
     */
    private var state = 0

    private val okHttpClient: OkHttpClient
    private val glide: RequestManager
    private val context: Context
    /**
     * Nullable because destroyMap clears it; the ?. calls make late network callbacks drop their
     * messages instead of posting.
     */
    private var handler: Handler?

    private var noticeText: String? = null
    private var noticeVersion: String? = null

    private var mListener: LocationSource.OnLocationChangedListener? = null
    private var mlocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null

    init {
        view = LayoutInflater.from(context).inflate(R.layout.a, null)
        okHttpClient = OkHttpClient()
        glide = Glide.with(context)
        this.context = context
        Log.i("init init init init", "init")
        PreferenceUtils.initialize(context)

        initView()

        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    // Advances the page chain, e.g. with totalPage 3: page 0 loads, 0 < 2 sends 1
                    // and page 1 loads, 1 < 2 sends 1 and page 2 loads, then 2 < 2 fails and
                    // message 2 shows the finish text.
                    1 -> {
                        ++currentPage
                        refreshProgressText()
                        loadUserPage(currentPage)
                    }

                    2 
                    -> mProgressTv.setText(finishText)
                    // First progress line after the notice arrives: with totalPage 5 it formats
                    // string b with 1 and 4.
                    3 -> {
                        val page = currentPage + 1
                        val otherPage = totalPage - page
                        Log.i("MapDebug", "otherPage =$otherPage}")
                        mProgressTv.text = context.resources.getString(R.string.b, page, otherPage)
                    }
                    4 -> updateNoticeView()
                }
            }
        }
    }

    fun getState(): Int {
        return state
    }

    fun setState(state: Int) {
        this.state = state
    }

    private fun initView() {
        Log.i("MapDebug", "initView")
        state = 0
        // Views must be bound before the map and listeners below use them, so this runs first in
        // initView.
        mStandardTv = view.findViewById<TextView>(R.id.k)
        mNightTv = view.findViewById<TextView>(R.id.j)
        mFrontView = view.findViewById<TextView>(R.id.h)
        mNoticeTipTv = view.findViewById<TextView>(R.id.i)
        mProgressTv = view.findViewById<TextView>(R.id.l)
        mMapView = view.findViewById<MapView>(R.id.g)
        val backgroundView = view.findViewById<View>(R.id.f)
        backgroundView.background = createRoundedDrawable(Color.parseColor("#EEEEEE"), 6)
        mFrontView.background =
            createRoundedDrawable(
                Color.WHITE,
                4
            )

        mStandardTv.setOnClickListener(this)
        mNightTv.setOnClickListener(this)
        view.findViewById<View>(R.id.d).setOnClickListener(this)

        // An empty Bundle is passed as saved state, so the map always starts without restored
        // state.
        val savedInstanceState = Bundle()
        mMapView.onCreate(savedInstanceState)
        if (map == null) {
            map = mMapView.map
            Log.i("MapDebug", "onGlobalLayout width =$map")
        }

        // WidthSyncListener gets this instance alongside backgroundView on every global layout
        // pass.
        backgroundView.getViewTreeObserver()
            .addOnGlobalLayoutListener(WidthSyncListener(backgroundView, this))


        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(1)
        // Location refresh interval in milliseconds.
        myLocationStyle.interval(2000)
        // The source is set before enabling my-location, so the map has this object to call
        // activate on.
        map?.setLocationSource(this)
        map?.setMyLocationStyle(myLocationStyle)
        map?.setMyLocationEnabled(true)

        fetchNotice()
    }


    /**
     * Builds and starts the location client only on the first call; later calls just replace the
     * listener that receives fixes.
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener?) {
        mListener = listener
        if (mlocationClient == null) {
            mlocationClient = AMapLocationClient(context)
            mLocationOption = AMapLocationClientOption()
            mlocationClient?.setLocationListener(this)
            mLocationOption?.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            mlocationClient?.setLocationOption(mLocationOption)
            mlocationClient?.startLocation()
        }
    }

    /**
     * Stops and destroys the client and nulls it, so the next activate creates a fresh one.
     */
    override fun deactivate() {
        mListener = null
        if (mlocationClient != null) {
            mlocationClient?.stopLocation()
            mlocationClient?.onDestroy()
        }
        mlocationClient = null
    }

    private fun updateNoticeView() {
        mNoticeTipTv.text = noticeText
        Log.i("setNoticeView", "mTotalWidth =$noticeText")
        Log.i("setNoticeView", "mTotalWidth =" + PreferenceUtils.getVersionCode())
        // A new notice version resets the saved close flag and shows the tip; the same version
        // keeps it hidden if the user closed it before.
        if (noticeVersion != PreferenceUtils.getVersionCode()) {
            Log.i("setNoticeView", "open")
            PreferenceUtils.setVersionCode(noticeVersion)
            PreferenceUtils.setCloseStatus(false)
            mNoticeTipTv.visibility = View.VISIBLE
        } else {
            Log.i("setNoticeView", "close")
            mNoticeTipTv.visibility =
                if (PreferenceUtils.getCloseStatus()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Checks state on each item, so a dispose during the loop stops further markers; each marker
     * starts with the default icon and is updated later by loadMarkerIcon.
     */
    private fun addMarkers(list: List<MapUser>) {
        for (bean in list) {
            if (state == 1) {
                return
            }
            val options: MarkerOptions = createMarkerOptions(bean, null)
            val marker: Marker = map!!.addMarker(options)
            loadMarkerIcon(bean, marker)
        }
    }

    /**
     * Markers are centred on the point and titled with the username; a null bitmap selects the
     * bundled drawable h.
     */
    private fun createMarkerOptions(
        bean: MapUser,
        bitmap: Bitmap?
    ): MarkerOptions {
        val latLng = LatLng(bean.getLatitude(), bean.getLongitude())
        val options = MarkerOptions()
        options.position(latLng)
        options.anchor(0.5f, 0.5f)
        options.title(bean.getUsername())
        options.draggable(true)
        if (bitmap == null) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.h))
        } else {
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
        return options
    }

    /**
     * Animates translationX to the absolute value newX over 300 ms; 0 returns the thumb to its
     * laid-out position.
     */
    private fun slideFrontView(newX: Int) {
        // 创建 ObjectAnimator
        val animator =
            ObjectAnimator.ofFloat(mFrontView, View.TRANSLATION_X, newX.toFloat())
        animator.setDuration(300)
        animator.start()
    }

    /**
     * State is set to 1 before tearing down, so in-flight callbacks that land later return early.
     */
    override fun dispose() {
        Log.i("dispose dispose dispose", "dispose========")
        state = 1
        pauseMap()
        destroyMap()
    }

    /**
     * Reapplies the rounded white background on each call before returning the shared view.
     */
    override fun getView(): View {
        Log.i("getView getView getView", "getView========")
        view.background = createRoundedDrawable(Color.parseColor("#ffffff"), 6)
        return view
    }

    /**
     * The close button persists the closed flag, so updateNoticeView keeps the tip hidden until
     * the notice version changes.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.d) {
            PreferenceUtils.setCloseStatus(true)
            mNoticeTipTv.visibility = View.GONE
        } else if (v.id == R.id.j) {
            Log.i("MapDebug", "mTotalWidth =$totalWidth")
            val start = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5f,
                context.resources.displayMetrics
            ).toInt()
            // With totalWidth 600 px, a 280 px thumb and density 2 (5 dp = 10 px), end is 600 -
            // 280 - 10 = 310.
            val end = totalWidth - mFrontView.measuredWidth - start
            slideFrontView(end)
            map!!.mapType = AMap.MAP_TYPE_SATELLITE
        } else if (v.id == R.id.k) {
            slideFrontView(0)
            map!!.mapType = AMap.MAP_TYPE_NORMAL
        }
    }

    /**
     * Enqueued asynchronously; a failed call is ignored, so no pages load and the progress text is
     * never set.
     */
    private fun fetchNotice() {
        val request = Request.Builder().get()
            .url("https://api.example/index.php?a=map_notice_v1").build()
        try {
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    Log.i("MapDebug", "onResponse=$totalPage")
                    val body = response.body!!
                    val responseStr = body.string()
                    // A body that does not parse gives null and the response is dropped without
                    // any message.
                    val bean: NoticeResponse? =
                        runCatching { JSON.parseObject<NoticeResponse>(
                            responseStr,
                            NoticeResponse::class.java
                        ) }.getOrNull()
                    if (bean != null) {
                        if (bean.getData() != null) {
                            val pageSize = bean.getData().getUser_limit()
                            val totalSize = bean.getData().getUser_count()
                            // Rounds up so a partial last page counts, e.g. 95 users at 20 per
                            // page gives ceil(4.75) = 5 pages.
                            totalPage =
                                ceil((totalSize.toInt() / (pageSize * 1.0f))).toInt()
                            progressFormat = bean.getData().getLimitString()
                            finishText = bean.getData().getTotalString()
                            noticeText = bean.getData().getNotice()
                            noticeVersion = bean.getData().getVersion()
                            Log.i("mVersionCode", "=$noticeVersion")
                            Log.i("MapDebug", "totalPage=$totalPage")
                            // Progress (3) and notice (4) updates are queued before page 0 is
                            // requested from this callback thread.
                            if (handler != null) {
                                handler?.sendEmptyMessage(3)
                            }
                            if (handler != null) {
                                handler?.sendEmptyMessage(4)
                            }
                            loadUserPage(0)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.i("MapDebug", "mTotalWidth =}")
        }
    }

    /**
     * Only error code 0 is forwarded to the map's blue dot; other results are logged and no
     * position is passed on.
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation.errorCode == 0) {
                mListener!!.onLocationChanged(amapLocation) // 显示系统小蓝点
            } else {
                val errText =
                    "定位失败," + amapLocation.errorCode + ": " + amapLocation.errorInfo
                Log.e("AmapErr", errText)
            }
        }
    }

    /**
     * Called with 0 from fetchNotice and with currentPage from message 1; state is checked both
     * here and when the response arrives.
     */
    fun loadUserPage(page: Int) {
        if (state == 1) {
            return
        }
        val userPageUrl = "https://api.example/index.php?a=map_user_v3&page=$page"
        val request = Request.Builder().get().url(userPageUrl).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                if (state == 1) {
                    response.close()
                    return
                }
                val body = response.body!!
                val responseStr = body.string()
                val resp: JSONObject = runCatching { JSON.parse(responseStr) as JSONObject }.getOrNull() ?: return
                // The user rows are read as the string of the data field, then parsed as a MapUser
                // array.
                val rows = resp.getString("data")
                val list: MutableList<MapUser>? =
                    JSON.parseArray(
                            rows,
                            MapUser::class.java
                        )
                if (list != null) {
                    // A null or empty page ends the chain without message 2, so the finish text is
                    // not shown.
                    if (list.size > 0) {
                        // Markers are added on the handler's thread; after destroyMap the handler
                        // is null and the post does nothing.
                        handler?.post { addMarkers(list) }
                        // The choice uses currentPage, not the page argument, so message 1 alone
                        // moves the chain forward.
                        if (currentPage < totalPage - 1) {
                            if (handler != null) {
                                handler?.sendEmptyMessage(1)
                            }
                        } else {
                            if (handler != null) {
                                handler?.sendEmptyMessage(2)
                            }
                        }
                    }
                }
            }
        })
    }

    private fun loadMarkerIcon(bean: MapUser, marker: Marker) {
        // Avatar icons are decoded as 20 dp squares and cropped to a circle, with drawable h shown
        // while loading and on error.
        val intSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            20F,
            context.resources.displayMetrics
        ).toInt()
        val options = RequestOptions()
        options.transform(CenterCropCircleTransform())
        options.override(intSize, intSize).error(R.drawable.h)
            .placeholder(R.drawable.h)

        val avatarUrl = IMAGE_BASE_URL + bean.getAvatar() + "!w60"
        if (!TextUtils.isEmpty(bean.getAvatar())) {
            glide.asBitmap().apply(options)
                .load(avatarUrl)
                .into(object :
                    SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Glide may deliver after dispose, so the marker is left untouched once
                        // state is 1.
                        if (state == 1) {
                            return
                        }
                        val newMarkIcon: BitmapDescriptor =
                            BitmapDescriptorFactory.fromBitmap(resource)
                        marker.setIcon(newMarkIcon)
                    }
                })
        } else {
            val options = createMarkerOptions(bean, null)
            marker.setIcon(options.icon)
        }
    }

    /**
     * Forwards the host lifecycle to the MapView; dispose calls this before destroyMap.
     */
    fun pauseMap() {
        Log.i("onPause onPause onPause", "onPause ========")
        mMapView.onPause()
    }

    fun resumeMap() {
        Log.i("onResume onResume onResume", "onResume ========")
        mMapView.onResume()
    }

    /**
     * Destroys the location client and map view, then clears queued messages and nulls the handler
     * so later callbacks cannot reach the UI.
     */
    fun destroyMap() {
        Log.i("onResume onResume onResume", "onDestroy ========")
        if (null != mlocationClient) {
            mlocationClient?.onDestroy()
        }
        mMapView.onDestroy()

        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null) // 移除所有消息
        }
        handler = null
    }

    /**
     * With currentPage 1 and totalPage 5 this formats progressFormat with 2 and 3; progressFormat
     * comes from the notice.
     */
    private fun refreshProgressText() {
        val processCount = currentPage + 1
        val otherCount = totalPage - processCount
        mProgressTv.text =
            String.format(progressFormat!!, processCount, otherCount)
    }

    private fun createRoundedDrawable(
        @ColorInt color: Int,
        radiusDp: Int
    ): Drawable {
        // The dp radius is converted to pixels and truncated to a whole number before use.
        val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            radiusDp.toFloat(), context.getResources().getDisplayMetrics()
        ).toInt()
        val drawable = GradientDrawable()
        drawable.setColor(color)


        // 设置圆角大小（统一圆角）
        drawable.setCornerRadius(radius.toFloat())

        return drawable
    }

    companion object {
        /**
         * Avatar paths from MapUser are appended to this prefix.
         */
        const val IMAGE_BASE_URL: String = "http://img.example/"
    }
}
