/*
 * Runs once after layout to make mFrontView as wide as mStandardTv, then records the observed
 * view's measured width as totalWidth.
 */
package live.loop.smoke

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

class WidthSyncListener(
    private val view: View,
    private val amapPlatformView: AmapPlatformView
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing itself first means only the first layout pass syncs widths; later size changes
        // are ignored.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this)

        val width = amapPlatformView.mStandardTv.measuredWidth
        val params = amapPlatformView.mFrontView.layoutParams
        params.width = width
        // Reassigning the params, not just changing the width, makes the view request a new
        // layout.
        amapPlatformView.mFrontView.layoutParams = params

        amapPlatformView.totalWidth = view.measuredWidth

        Log.i(
            "MapDebug",
            "onGlobalLayout width =" + width + "  -- " + params.height + "  -- " + params
        )
    }
}
