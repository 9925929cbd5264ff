package com.synetro.android.managers

/**
 * An activity that shares its NavigationAnimationManager with the screens it hosts.
 */
interface NavigationAnimationManagerProvider {
    fun getNavigationAnimationManager(): NavigationAnimationManager
}
