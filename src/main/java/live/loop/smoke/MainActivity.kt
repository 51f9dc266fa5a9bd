/*
 * Makes the app's native map and chart views embeddable from Flutter by registering one factory
 * per view type string. A local helper builds each factory, decodes creation arguments with the
 * standard codec, extracts a token and an integer mode, and passes them with the raw map to the
 * view constructor; four chart views also receive the engine.
 */
package live.loop.smoke

import android.content.Context
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 注册 Flutter 端嵌入的原生视图: 创建参数为 token 与 mode (0 为演示数据)
 */
@Suppress("UNCHECKED_CAST")
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val registry = flutterEngine.platformViewsController.registry
        // Each lambda gets context, view id, raw params, token and mode; the map view ignores the
        // last two and the chart views ignore the id.
        fun register(viewType: String, create: (Context, Int, Map<String, Any>?, String, Int) -> PlatformView) {
            registry.registerViewFactory(viewType, object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
                    // A non-map argument fails this cast, while null passes. Mode takes any Dart
                    // number, so 2.0 becomes 2, and defaults to 0; token defaults to an empty
                    // string.
                    val params = args as Map<String, Any>?
                    val mode = (params?.get("mode") as Number?)?.toInt() ?: 0
                    return create(context, viewId, params, params?.get("token")?.toString() ?: "", mode)
                }
            })
        }
        register("android_map") { c, id, p, _, _ -> AmapPlatformView(c, id, p) }
        register("android_stat_time") { c, _, p, token, mode -> StatTimePlatformView(c, token, mode, flutterEngine, p) }
        register("android_stat_interval") { c, _, p, token, mode ->
            IntervalStatView(c, token, mode, flutterEngine, p as Map<String?, Any?>?)
        }
        register("android_stat_cmonth") { c, _, p, token, mode ->
            MonthStatView(c, token, mode, flutterEngine, p as Map<String?, Any?>?)
        }
        register("android_stat_year") { c, _, p, token, mode -> YearStatView(c, token, mode, flutterEngine, p) }
        register("android_stat_sex") { c, _, p, token, _ -> SexStatPlatformView(c, token, p) }
        register("android_stat_age") { c, _, p, token, _ -> SMAgeViewController(c, token, p as Map<String?, Any?>?) }
        register("android_stat_top") { c, _, p, token, _ -> SMBrandViewController(c, token, p as Map<String?, Any?>?) }
        register("android_stat_type") { c, _, p, token, _ -> SMCategoryViewController(c, token, p as Map<String?, Any?>?) }
    }
}
