package com.synetro.android.managers

import android.support.v4.app.Fragment

/**
 * The activity a NavigationPresenter drives.
 */
interface NavigationView {
    /**
     * The screen added last, or null when there is none.
     */
    fun getCurrentFragmentFromFragmentContainer(): Fragment?
}
