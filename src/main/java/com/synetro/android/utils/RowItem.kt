/*
 * One grid item's cell width, which Row widens in place, plus its aspect ratio and placement
 * flags.
 */
package com.synetro.android.utils

data class RowItem(internal var cellsCount: Int,
                   val aspectRatio: Double,
                   var positionHorizontal: Horizontal = Horizontal.MIDDLE,
                   var isTop: Boolean = false) {

    companion object {
        enum class Horizontal {
            LEFT, RIGHT, MIDDLE, SINGLE
        }
    }
}
