// Stand-in for AAChartCore-Kotlin (not served here), a chart renderer: colours and gradients for the models.
package com.github.aachartmodel.aainfographics.aatools

object AAColor {
    const val white = "#ffffff"
}

enum class AALinearGradientDirection { ToBottom }

object AAGradientColor {
    fun linearGradient(direction: AALinearGradientDirection, startColor: String, endColor: String): Map<String, Any> =
        mapOf("direction" to direction, "stops" to listOf(listOf(0, startColor), listOf(1, endColor)))
}
