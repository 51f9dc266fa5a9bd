// Stand-in for AAChartCore-Kotlin (not served here), a chart renderer: the model builders the views call, and a
// chart view that keeps the last model it was asked to draw instead of rendering it.
package com.github.aachartmodel.aainfographics.aachartcreator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.aachartmodel.aainfographics.aaoptionsmodel.AAScrollablePlotArea

enum class AAChartType { Areaspline, Bar, Column, Pie, Spline }

enum class AAChartAnimationType { SwingFromTo }

enum class AAChartStackingType { False, Normal }

enum class AAChartSymbolStyleType { Normal }

enum class AAChartSymbolType { Circle }

class AAChartModel {
    var chartType: AAChartType? = null
    var title: String? = null
    var subtitle: String? = null
    var backgroundColor: Any? = null
    var dataLabelsEnabled: Boolean? = null
    var tooltipValueSuffix: String? = null
    var yAxisTitle: String? = null
    var colorsTheme: Array<Any>? = null
    var categories: Array<String>? = null
    var series: Array<Any>? = null
    var animationType: AAChartAnimationType? = null
    var stacking: AAChartStackingType? = null
    var scrollablePlotArea: AAScrollablePlotArea? = null
    var markerSymbolStyle: AAChartSymbolStyleType? = null
    var markerSymbol: AAChartSymbolType? = null
    var markerRadius: Number? = null
    var polar: Boolean? = null

    fun chartType(prop: AAChartType) = apply { chartType = prop }
    fun title(prop: String) = apply { title = prop }
    fun subtitle(prop: String) = apply { subtitle = prop }
    fun backgroundColor(prop: Any) = apply { backgroundColor = prop }
    fun dataLabelsEnabled(prop: Boolean) = apply { dataLabelsEnabled = prop }
    fun tooltipValueSuffix(prop: String) = apply { tooltipValueSuffix = prop }
    fun yAxisTitle(prop: String) = apply { yAxisTitle = prop }
    fun colorsTheme(prop: Array<Any>) = apply { colorsTheme = prop }
    fun categories(prop: Array<String>) = apply { categories = prop }
    fun series(prop: Array<Any>) = apply { series = prop }
    fun animationType(prop: AAChartAnimationType) = apply { animationType = prop }
    fun stacking(prop: AAChartStackingType) = apply { stacking = prop }
    fun scrollablePlotArea(prop: AAScrollablePlotArea) = apply { scrollablePlotArea = prop }
    fun markerSymbolStyle(prop: AAChartSymbolStyleType) = apply { markerSymbolStyle = prop }
    fun markerSymbol(prop: AAChartSymbolType) = apply { markerSymbol = prop }
    fun markerRadius(prop: Number) = apply { markerRadius = prop }
    fun polar(prop: Boolean) = apply { polar = prop }
}

class AASeriesElement {
    var name: String? = null
    var data: Array<Any>? = null
    var allowPointSelect: Boolean? = null
    var innerSize: String? = null
    var lineWidth: Number? = null
    var step: Any? = null

    fun name(prop: String) = apply { name = prop }
    fun data(prop: Array<Any>) = apply { data = prop }
    fun allowPointSelect(prop: Boolean) = apply { allowPointSelect = prop }
    fun innerSize(prop: String) = apply { innerSize = prop }
    fun lineWidth(prop: Number) = apply { lineWidth = prop }
    fun step(prop: Any) = apply { step = prop }
}

/**
 * Unlike the library's AAChartView, which extends WebView and draws the model there, this stub is
 * a plain View that loads and shows nothing; callers can read the stored model back through
 * chartModel.
 */
class AAChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var chartModel: AAChartModel? = null
        private set

    fun aa_drawChartWithChartModel(chartModel: AAChartModel) {
        this.chartModel = chartModel
    }
}
