/*
 * Embeds an AMap map in a Flutter platform view that shows the device location, loads a notice
 * record from the server, then pages through a user list and places one marker per user. Each
 * marker starts with a default icon and switches to a circular avatar once it downloads. OkHttp
 * callbacks run on background threads, so they pass results back through mHandler with message
 * codes 1 to 4: next page, final total, page progress and notice banner. Every async callback
 * checks the shared finishing flag, and dispose sets it to 1 so late results are dropped. Two
 * buttons slide a white mask and switch between normal and satellite maps.
 */
package com.example.timeout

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
import android.view.ViewTreeObserver
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import common.MapUser
import common.NoticeResponse

import io.flutter.plugin.platform.PlatformView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Acts as the map's own LocationSource, so the map's activate and deactivate calls decide when
 * mlocationClient exists.
 */
class NativeView(context: Context, id: Int, creationParams: Map<String, Any>?) : PlatformView, View.OnClickListener,
    AMapLocationListener, LocationSource {

    /**
     * Filled from the notice response in userInfo and read by setNoticeView together with
     * mVersionCode.
     */
    private var mNotice: String? = null
    private var mVersionCode: String? = null

    private val mOkHttpClient: OkHttpClient = OkHttpClient()
    private val requestManager: RequestManager
    private lateinit var mStandardTv: TextView // 普通模式
    private lateinit var mNightTv: TextView // 夜间模式
    /**
     * Width of the map-type track, recorded on the first layout pass and used to compute the
     * night-mode mask offset; it stays 0 until that pass runs.
     */
    private var mTotalWidth: Int = 0
    private lateinit var mFrontView: TextView // 遮罩层
    private lateinit var mProgressTv: TextView
    private lateinit var mNoticeTipTv: TextView
    /**
     * Server-supplied format strings; mLimitString takes two integers (current page number, pages
     * left) and mTotalString is shown as is after the last page.
     */
    private var mLimitString: String? = null
    private var mTotalString: String? = null
    /**
     * mPage is the zero-based index of the last requested page; mTotalPage is ceil(user_count /
     * user_limit) from the notice response.
     */
    private var mPage: Int = 0
    private var mTotalPage: Int = 0
    private lateinit var mMapView: MapView
    private var mMap: AMap? = null
    private var localContext: Context
    private var rootView: View
    private var mlocationClient: AMapLocationClient? = null
    private var mListener: LocationSource.OnLocationChangedListener? = null
    private var mLocationOption: AMapLocationClientOption? = null
    private var mHandler: Handler? = null
    /**
     * 0 while the view is live, 1 after dispose; network, marker and avatar callbacks return early
     * when it is 1.
     */
    private var finishing: Int = 0

    fun isFinishing(): Int {
        return finishing
    }

    fun setFinishing(isFinishing: Int) {
        this.finishing = isFinishing
    }

    /**
     * The client is built only when none exists, so a repeated activate only replaces the listener
     * and does not start a second client.
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener?) {
        mListener = listener
        if (mlocationClient == null) {
            mlocationClient = AMapLocationClient(localContext)
            mLocationOption = AMapLocationClientOption()
            //设置定位监听
            mlocationClient!!.setLocationListener(this)
            //设置为高精度定位模式
            mLocationOption!!.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            //设置定位参数
            mlocationClient!!.setLocationOption(mLocationOption)
            mlocationClient!!.startLocation()
        }
    }

    /**
     * Stops and destroys the client, then nulls it so the next activate builds a fresh one.
     */
    override fun deactivate() {
        mListener = null
        if (mlocationClient != null) {
            mlocationClient!!.stopLocation()
            mlocationClient!!.onDestroy()
        }
        mlocationClient = null
    }

    /**
     * Only errorCode 0 is forwarded to the map; other codes are logged, and nothing happens once
     * deactivate has cleared the listener.
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation.errorCode == 0) {
                //定位成功回调信息，设置相关消息
                mListener!!.onLocationChanged(amapLocation)
            } else {
                val errText = "定位失败," + amapLocation.errorCode + ": " + amapLocation.errorInfo
                Log.e("AmapErr", errText)
            }
        }
    }

    /**
     * Reapplies a white background with 6dp corners on every call.
     */
    override fun getView(): View {
        Log.i("getView getView getView", "getView========")
        rootView.background = createTabDrawable(Color.parseColor("#ffffff"), 6)
        return rootView
    }

    /**
     * The flag is set before teardown so responses already in flight see it and skip their work.
     */
    override fun dispose() {
        Log.i("dispose dispose dispose", "dispose========")
        finishing = 1
        onPause()
        onDestroy()
    }

    /**
     * Needs rootView and localContext already assigned, because every lookup and createTabDrawable
     * use them; it ends by calling userInfo, which starts the request chain.
     */
    fun initView() {
        Log.i("jiao", "initView")
        finishing = 0
        mStandardTv = rootView.findViewById<TextView>(R.id.tv_standard)
        mNightTv = rootView.findViewById<TextView>(R.id.tv_night)
        mFrontView = rootView.findViewById<TextView>(R.id.tv_front_view)
        mNoticeTipTv = rootView.findViewById<TextView>(R.id.tv_msg_notice)
        mProgressTv = rootView.findViewById<TextView>(R.id.tv_total_count)
        mMapView = rootView.findViewById<MapView>(R.id.map_view)
        //获取地图背景
        val mapLayerGuide = rootView.findViewById<View>(R.id.map_layer_guide)
        mapLayerGuide.background = createTabDrawable(Color.parseColor("#EEEEEE"), 6)
        mFrontView.background = createTabDrawable(Color.WHITE, 4)

        mStandardTv.setOnClickListener(this)
        mNightTv.setOnClickListener(this)
        rootView.findViewById<View>(R.id.iv_notice_close).setOnClickListener(this)

        // An empty Bundle creates the map with no saved state.
        val mapViewBundle = Bundle()
        //创建地图
        mMapView.onCreate(mapViewBundle)

        if (mMap == null) {
            mMap = mMapView.getMap()
        }

        // A one-shot listener that removes itself, sizes the mask to the standard button's width
        // and records the track width for onClick.
        mapLayerGuide.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mapLayerGuide.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val width = mStandardTv.measuredWidth
                Log.i("jiao", "onGlobalLayout width =$width")
                val params = mFrontView.layoutParams
                params.width = width
                mFrontView.layoutParams = params
                mTotalWidth = mapLayerGuide.measuredWidth
            }
        })
        // Updates every 2000 ms; the location source is set before my-location is enabled so the
        // location layer is fed by this class's activate and onLocationChanged.
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(1)
        myLocationStyle.interval(2000)
        mMap?.setLocationSource(this@NativeView)
        mMap?.setMyLocationStyle(myLocationStyle)
        mMap?.setMyLocationEnabled(true)//可触发定位并显示当前位置

        userInfo()
    }


    /**
     * After mHandler is nulled, the later mHandler?. calls in callbacks do nothing, so no message
     * reaches destroyed views.
     */
    protected fun onDestroy() {
        mMapView.onDestroy()
        if (mlocationClient != null) {
            mlocationClient!!.onDestroy()
        }

        if (mHandler != null) {
            mHandler!!.removeCallbacksAndMessages(null)
            mHandler = null
        }
    }

    protected fun onResume() {
        Log.i("onResume onResume onResume", "onResume ========")
    }

    protected fun onPause() {
        Log.i("onPause onPause onPause", "onPause ========")
    }

    /**
     * Each non-empty page posts its markers and then sends 1 to request the next page or 2 after
     * the last. With mTotalPage 3: page 0 sends 1, page 1 sends 1, page 2 finds 2 < 2 false and
     * sends 2. A network failure or an empty page ends the chain silently.
     */
    fun getUserListRequest(page: Int) {
        if (finishing == 1) {
            return;
        }
        val url = MAIN_URL + "index.php?a=map_user_v3&page=" + page
        val request = Request.Builder()
            .get()
            .url(url)
            .build()
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (isFinishing() == 1) {
                    response.close()
                    return;
                }
                val body = response.body
                // A missing body or unparsable JSON returns without any message, which also stops
                // paging.
                val jsonObject = runCatching { JSONObject.parse(body!!.string()) as JSONObject }.getOrNull() ?: return
                val dataList = JSON.parseArray(jsonObject.getString("data"), MapUser::class.java)
                if (dataList != null && dataList.size > 0) {
                    // Markers are added on the handler's thread instead of the OkHttp callback
                    // thread.
                    mHandler?.post { settingMarkers(dataList) }
                    if (mPage < mTotalPage - 1) {
                        mHandler?.sendEmptyMessage(1)
                    } else {
                        mHandler?.sendEmptyMessage(2)
                    }
                }

            }
        })
    }

    /**
     * Fetches the notice record that supplies paging totals, format strings, notice text and
     * version, then queues progress (3) and notice (4) messages before requesting page 0.
     */
    private fun userInfo() {
        val url = MAIN_URL + "index.php?a=map_notice_v1"
        val request = Request.Builder()
            .get()
            .url(url)
            .build()
        try {
            mOkHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {

                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (isFinishing() == 1) {
                        response.close()
                        return;
                    }
                    val body = response.body
                    val model = runCatching { JSON.parseObject(body!!.string(), NoticeResponse::class.java) }.getOrNull()
                    if (model != null && model.data != null) {
                        val limit = model.data!!.user_limit
                        // Float division, then rounding up, counts a partial last page: user_count
                        // 45 with limit 20 gives 2.25, which becomes 3.
                        val totalPage = Math.ceil((model.data!!.user_count.toInt() / (limit * 1.0f)).toDouble()).toInt()
                        mLimitString = model.data!!.limitString
                        mTotalString = model.data!!.totalString
                        mNotice = model.data!!.notice
                        mVersionCode = model.data!!.version
                        Log.i("mVersionCode", "=$mVersionCode")
                        mTotalPage = totalPage
                        Log.i("jiao", "totalPage=$totalPage")
                        mHandler?.sendEmptyMessage(3)
                        mHandler?.sendEmptyMessage(4)
                        getUserListRequest(0)
                    }
                }
            })
        } catch (e: Exception) {
            Log.i("jiao", "mTotalWidth =}")
        }

    }

    /**
     * A version different from the stored one saves the new version, clears the closed state and
     * shows the banner. With the same version, the banner stays hidden only if the user closed it
     * before.
     */
    private fun setNoticeView() {
        mNoticeTipTv.text = mNotice
        Log.i("setNoticeView", "mTotalWidth =$mNotice")
        Log.i("setNoticeView", "mTotalWidth =" + PreferenceUtils.getVersionCode())
        val isOpen = mVersionCode != PreferenceUtils.getVersionCode()
        if (isOpen) {
            Log.i("setNoticeView", "open")
            PreferenceUtils.setVersionCode(mVersionCode)
            PreferenceUtils.setCloseStatus(false)
            mNoticeTipTv.visibility = View.VISIBLE
        } else {
            Log.i("setNoticeView", "close")
            mNoticeTipTv.visibility = if (PreferenceUtils.getCloseStatus()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Stops partway through the list if the view is disposed; each marker gets the default icon
     * first and is updated later by downloadAvatar.
     */
    private fun settingMarkers(dataList: List<MapUser>) {
        for (data in dataList) {
            if (finishing == 1) {
                return
            }
            val marker = mMap!!.addMarker(createMarkerOptions(data, null))
            downloadAvatar(data, marker)
        }
    }

    /**
     * A null bitmap falls back to the default drawable; the 0.5 anchor centres the icon on the
     * user's coordinates.
     */
    private fun createMarkerOptions(item: MapUser, bitmap: Bitmap?): MarkerOptions {
        val markerPosition = LatLng(item.latitude, item.longitude)
        val options = MarkerOptions()
        options.position(markerPosition)
        options.anchor(0.5f, 0.5f)
        options.title(item.username)
        options.draggable(true)
        if (bitmap == null) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.round_corner_image_by_atool))
        } else {
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
        return options
    }

    /**
     * Loads a 20dp square, circle-cropped bitmap and sets it on the marker that already exists.
     * Error and placeholder use the same drawable as the default icon. An empty avatar takes the
     * icon from fresh default options instead.
     */
    private fun downloadAvatar(item: MapUser, marker: Marker) {
        val resources = localContext.resources
        val standardSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        val requestOptions = RequestOptions()
        requestOptions.transform(CenterCropCircleTransform())
        requestOptions.override(standardSize, standardSize)
        requestOptions.error(R.drawable.round_corner_image_by_atool)
        requestOptions.placeholder(R.drawable.round_corner_image_by_atool)
        val url = "$IMAGE_URL${item.avatar}!w60"
        if (!TextUtils.isEmpty(item.avatar)) {
            requestManager
                .asBitmap()
                .apply(requestOptions)
                .load(url)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        if (isFinishing() == 1) {
                            return;
                        }
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource))
                    }
                })
        } else {
            marker.setIcon(createMarkerOptions(item, null).icon)
        }
    }

    /**
     * Shows the 1-based page and the pages left: mPage 1 with mTotalPage 3 formats 2 and 1.
     */
    private fun formatLimitString() {
        val currentPage = mPage + 1;
        val otherPage = mTotalPage - currentPage;
        val text = String.format(mLimitString!!, currentPage, otherPage)
        mProgressTv.text = text
    }

    /**
     * Standard slides the mask back to 0. Night slides it to track width minus mask width minus
     * 5dp: with a 300px track, a 140px mask and a 10px margin, the target is 150px.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_standard -> {
                translationAnimation(0)
                mMap!!.setMapType(AMap.MAP_TYPE_NORMAL)
            }
            R.id.tv_night -> {
                Log.i("jiao", "mTotalWidth =$mTotalWidth")
                val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, localContext.resources.displayMetrics).toInt()
                val x = mTotalWidth - mFrontView.measuredWidth
                translationAnimation(x - margin)
                mMap!!.setMapType(AMap.MAP_TYPE_SATELLITE)
            }
            R.id.iv_notice_close -> {
                PreferenceUtils.setCloseStatus(true)
                mNoticeTipTv.visibility = View.GONE
            }
        }
    }

    /**
     * Animates translationX from its current value to the absolute target over 300 ms, so repeated
     * taps on the same button leave the mask in place.
     */
    private fun translationAnimation(xValue: Int) {
        val animation = ObjectAnimator.ofFloat(mFrontView, View.TRANSLATION_X, xValue.toFloat())
        animation.duration = 300
        animation.start()
    }

    /**
     * The radius is given in dp, converted to pixels and truncated to an int before it is applied.
     */
    private fun createTabDrawable(color: Int, radius: Int): Drawable {
        val resources = localContext.resources
        val cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius.toFloat(), resources.displayMetrics).toInt()
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(color)
        gradientDrawable.cornerRadius = cornerRadius.toFloat()
        return gradientDrawable
    }

    /**
     * PreferenceUtils is initialized first because setNoticeView and onClick read and write it
     * later. localContext is assigned before initView, which calls createTabDrawable.
     */
    init {
        Log.i("init init init init", "init")
        PreferenceUtils.initialize(context)
        requestManager = Glide.with(context)
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_main, null)
        localContext = context
        initView()
        // Bound to the looper of the thread running init. Every view and map update from network
        // callbacks goes through these message codes.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    // Advances the page, refreshes the progress text, then requests that page,
                    // which continues the paging chain.
                    1 -> {
                        ++mPage
                        formatLimitString()
                        getUserListRequest(mPage)
                    }
                    2 -> mProgressTv.text = mTotalString
                    // Progress from the string resource; with mPage 0 and mTotalPage 3 it shows 1
                    // and 2.
                    3 -> {
                        val page = mPage + 1;
                        val otherPage = mTotalPage - page;
                        Log.i("jiao", "otherPage =" + otherPage + "}")
                        mProgressTv.text = localContext.resources.getString(R.string.format, page, otherPage)
                    }
                    4 -> setNoticeView()
                }
            }
        }
    }

    /**
     * MAIN_URL is the base for both endpoints; IMAGE_URL is prefixed to each user's avatar path.
     */
    companion object {
        private const val MAIN_URL = "https://service.example/"
        const val IMAGE_URL = "http://avatars.example/"
    }
}
