package com.synetro.android.managers

/**
 * Back handling of the activity that shows the spaces.
 */
interface NavigationPresenter {
    fun initActivity(view: NavigationView, isBigTablet: Boolean, navigationAnimationManager: NavigationAnimationManager)

    fun onBackPressed()

    fun releaseActivity()
}
