// Stand-in for AAChartCore-Kotlin (not served here), a chart renderer: a plot area wider than the view.
package com.github.aachartmodel.aainfographics.aaoptionsmodel

class AAScrollablePlotArea {
    var minWidth: Int? = null
    var scrollPositionX: Float? = null

    fun minWidth(prop: Int) = apply { minWidth = prop }
    fun scrollPositionX(prop: Float) = apply { scrollPositionX = prop }
}
