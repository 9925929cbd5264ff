/*
 * Models one row of a cell grid. Items claim whole cells, and expandItemsWidth hands out leftover
 * cells until the total equals cellsCount.
 */
package com.synetro.android.utils

class Row(private val cellsCount: Int) {

    var items: MutableList<RowItem> = mutableListOf()

    val cellsCountSum: Int
        get() {
            var cellsCountSum = 0
            for (item in items) {
                cellsCountSum += item.cellsCount
            }
            return cellsCountSum
        }

    fun add(rowItem: RowItem) {
        items.add(rowItem)
    }

    /**
     * Gives one cell per item per pass, widest aspect ratio first. E.g. cellsCount 5 with two
     * 1-cell items of ratio 2.0 and 1.0 ends at 3 and 2.
     */
    fun expandItemsWidth() {
        var freeCells = cellsCount - cellsCountSum
        if (!isFull() && freeCells > 0 && items.isNotEmpty()) {
            while (freeCells > 0) {
                val itemsByAspectRatio = items.sortedByDescending { it.aspectRatio }
                for (item in itemsByAspectRatio) {
                    if (freeCells > 0 && !isFull()) {
                        item.cellsCount++
                        freeCells --
                    }
                }
            }
        }
    }

    fun isFull(): Boolean {
        return cellsCountSum == cellsCount
    }
}
