/*
 * Lays out section items into rows of a grid cellsCount wide, giving each item a span and
 * recording where it sits in its row. update places the items in order: each one gets a span from
 * its type and aspect ratio, joins the current row or starts a new one when it would overflow, and
 * nearly full rows are stretched to the full width. The rows are then flattened into rowItems, and
 * the getters answer by that position.
 */
package com.synetro.android.utils

import com.synetro.android.models.ClusterPost
import com.synetro.android.repository.SectionItem

class CellsCountManager(private val cellsCount: Int) {

    private val FULL get() = cellsCount

    private val rows: MutableList<Row> = mutableListOf()
    private val rowItems: MutableList<RowItem> = mutableListOf()

    private var sectionItems: List<SectionItem<ClusterPost>> = listOf()

    fun isEmpty(): Boolean = rowItems.isEmpty()

    fun update(items: List<SectionItem<ClusterPost>>) {
        // An empty list is ignored, so the previous layout and its answers stay in place.
        if (items.isEmpty()) return

        rows.clear()
        rowItems.clear()
        this.sectionItems = items
        items.forEachIndexed { index, sectionItem ->
            createSpan(index, sectionItem)
        }

        // Items in the first row are flagged as top, and rows is not empty here because items is
        // not empty.
        rows.first().items.forEach {
            it.isTop = true
        }

        rows.map { it.items }.forEach { items ->
            items.first().positionHorizontal = RowItem.Companion.Horizontal.LEFT
            items.last().positionHorizontal = RowItem.Companion.Horizontal.RIGHT

            // A lone item is both first and last, so SINGLE overrides the LEFT and RIGHT set just
            // above.
            if (items.size == 1)
                items.single().positionHorizontal = RowItem.Companion.Horizontal.SINGLE
        }

        rowItems.addAll(rows.map { it.items }.flatten())

    }

    fun getSpan(position: Int) = rowItems.getOrNull(position)?.cellsCount

    fun getHorizontalPosition(position: Int): RowItem.Companion.Horizontal {
        // Positions outside the layout report MIDDLE, while getSpan and isTop return null for
        // them.
        return rowItems.getOrNull(position)?.positionHorizontal ?: RowItem.Companion.Horizontal.MIDDLE
    }

    fun isTop(position: Int): Boolean? = rowItems.getOrNull(position)?.isTop

    private fun createSpan(position: Int, sectionItem: SectionItem<out ClusterPost>): Int {
        val rowItem = getRowItem(position) ?: run {
            val sizeForView = getSpanSizeForView(position, sectionItem)
            val row = getRowForItem(position, sizeForView)

            val ratio = sectionItem.data?.aspectRatio ?: 1.0
            RowItem(sizeForView, ratio).also { newRowItem ->
                row.add(newRowItem)

                // A nearly filled row is stretched to take the whole width
                if (row.cellsCountSum >= cellsCount - 3)
                    // Example with cellsCount 24: HALF plus THIRD is 20 and stays as it is, while
                    // adding a SIXTH reaches 24, which passes the threshold of 21, so the row is
                    // stretched.
                    row.expandItemsWidth()
            }
        }

        return rowItem.cellsCount
    }

    private fun getSpanSizeForView(position: Int, sectionItem: SectionItem<out ClusterPost>): Int {
        return when {
            // Headers take the full row. Other items must have data. Example: ratio 0.75 gives
            // QUARTER (6), 0.6 gives SIXTH (4), and exactly 0.5 gives THIRD (8), since each bound is
            // exclusive.
            sectionItem.type == SectionItem.HEADER -> FULL
            else -> {
                val ratio = sectionItem.data!!.aspectRatio
                when {
                    ratio > 0.8 -> HALF
                    ratio > 0.7 -> QUARTER
                    ratio > 0.5 -> SIXTH
                    else -> THIRD
                }
            }
        }
    }

    // Looks up an item already placed at the given position, walking rows by their item counts
    private fun getRowItem(position: Int): RowItem? {
        var passed = false
        var itemsSum = 0

        val result = rows.map {
            when {
                passed -> return@map it
                else -> {
                    itemsSum += it.items.size
                    if (itemsSum > position) {
                        passed = true
                        return@map it
                    }
                }
            }
            return@map null
        }
        val currentRow = result.filterNotNull().firstOrNull()

        // Example: for rows of 2 and 3 items and position 3, the sum stops at 5, so the index in
        // that row is 3 - (5 - 3) = 1.
        return currentRow?.items?.getOrNull(position - (itemsSum - (currentRow.items.size)))
    }

    private fun getRowForItem(position: Int, span: Int): Row {
        var passed = false
        var itemSum = 0
        // The first row whose running item count reaches position is taken, and null results when
        // rows is empty.
        val row = rows.map {
            when {
                passed -> return@map it
                else -> {
                    itemSum += it.items.size
                    when {
                        itemSum < position -> return@map null
                        else -> {
                            passed = true
                            return@map it
                        }
                    }
                }
            }
        }.filterNotNull().firstOrNull()

        return when {
            row == null -> Row(cellsCount).also {
                rows.add(it)
            }

            // If the item does not fit, the row being left is stretched unless the incoming item
            // is a header, and a new row is started. Example with 24 cells: a row holding 12 plus
            // 8 cannot take another 8, since 28 exceeds 24.
            row.isFull() || row.cellsCountSum + span > cellsCount -> {
                when {
                    (sectionItems.getOrNull(position)?.type != SectionItem.HEADER) -> row.expandItemsWidth()
                }
                Row(cellsCount).also {
                    rows.add(it)
                }
            }
            else -> row
        }
    }

    companion object {
        const val HALF = 12
        const val THIRD = 8
        const val QUARTER = 6
        const val SIXTH = 4
        private const val TOTAL = HALF + THIRD + SIXTH
    }
}
