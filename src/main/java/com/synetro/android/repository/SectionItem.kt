package com.synetro.android.repository

/**
 * One entry of a sectioned list: a header or an item carrying its data.
 */
class SectionItem<T>(val type: Int, val data: T?) {

    companion object {
        const val HEADER = 0
    }
}
