package com.synetro.android.managers

import com.synetro.android.R

/**
 * Back leaves the screen on top. When that is a screen opened over the spaces list or a space
 * (anything outside fragment_container, such as the create-space steps or the note prompt), the
 * toolbar and tab bar it may have hidden come back with the screen beneath.
 */
class NavigationManager : NavigationPresenter {

    private var view: NavigationView? = null
    private var isBigTablet = false
    private var navigationAnimationManager: NavigationAnimationManager? = null

    override fun initActivity(view: NavigationView, isBigTablet: Boolean, navigationAnimationManager: NavigationAnimationManager) {
        this.view = view
        this.isBigTablet = isBigTablet
        this.navigationAnimationManager = navigationAnimationManager
    }

    override fun onBackPressed() {
        // Big tablets hide neither bar.
        if (isBigTablet) {
            return
        }
        val current = view?.getCurrentFragmentFromFragmentContainer() ?: return
        if (current.id != R.id.fragment_container) {
            navigationAnimationManager?.showToolbarAndNavigationBar()
        }
    }

    override fun releaseActivity() {
        view = null
        navigationAnimationManager = null
    }
}
