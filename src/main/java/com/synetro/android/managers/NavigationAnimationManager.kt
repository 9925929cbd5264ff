package com.synetro.android.managers

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import com.synetro.android.R
import com.synetro.android.events.ChangeNavigationVisibilityEvent
import com.synetro.android.events.ChangeToolbarVisibilityEvent
import com.synetro.android.events.NavigationHideEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Hides and shows the toolbar of ClustersActivity and the tab bar of the space on screen. It keeps
 * whether each is hidden, so that views built again (after a rotation, or a space opened while a
 * screen keeps them hidden) take the same state. Hiding is immediate; showing slides the bar in.
 */
class NavigationAnimationManager {

    private var toolbar: Toolbar? = null
    private var navigationBar: View? = null
    private var isBigTablet = false
    private var duration = 0L
    private var toolbarHidden = false
    private var navigationBarHidden = false

    /**
     * rootView is the content below the toolbar; it follows the toolbar by layout.
     */
    fun initActivity(activity: AppCompatActivity, toolbar: Toolbar, rootView: ViewGroup, isBigTablet: Boolean) {
        this.toolbar = toolbar
        this.isBigTablet = isBigTablet
        duration = activity.resources.getInteger(R.integer.navigation_animation_duration).toLong()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun initFragment(navigationBar: View, photoLayoutContainer: View) {
        this.navigationBar = navigationBar
        navigationBar.visibility = if (navigationBarHidden) View.GONE else View.VISIBLE
    }

    fun releaseActivity() {
        EventBus.getDefault().unregister(this)
        toolbar = null
        navigationBar = null
    }

    fun hideToolbar() = setToolbarHidden(true)

    fun showToolbar() = setToolbarHidden(false)

    fun hideToolbarAndNavigationBar() {
        setToolbarHidden(true)
        setNavigationBarHidden(true)
    }

    fun showToolbarAndNavigationBar() {
        setToolbarHidden(false)
        setNavigationBarHidden(false)
    }

    fun onSaveStateBeforeRotate(outState: Bundle) {
        outState.putBoolean(TOOLBAR_HIDDEN, toolbarHidden)
        outState.putBoolean(NAVIGATION_BAR_HIDDEN, navigationBarHidden)
    }

    fun onRestoreStateAfterRotate(savedInstanceState: Bundle?) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(TOOLBAR_HIDDEN)) {
            return
        }
        setToolbarHidden(savedInstanceState.getBoolean(TOOLBAR_HIDDEN))
        setNavigationBarHidden(savedInstanceState.getBoolean(NAVIGATION_BAR_HIDDEN))
    }

    @Subscribe
    fun onEvent(event: ChangeToolbarVisibilityEvent) = setToolbarHidden(event.hide)

    /**
     * Scrolling a space's feed or grid down into the posts hides its tab bar; scrolling up brings it back.
     */
    @Subscribe
    fun onEvent(event: ChangeNavigationVisibilityEvent) = setNavigationBarHidden(event.hide)

    /**
     * The space's own fragment applies this event to its tab bar; it is only remembered here.
     */
    @Subscribe
    fun onEvent(event: NavigationHideEvent) {
        navigationBarHidden = event.hide
    }

    private fun setToolbarHidden(hidden: Boolean) {
        // Big tablets have no toolbar on screen: their action bar stays hidden.
        if (isBigTablet) {
            return
        }
        toolbarHidden = hidden
        toolbar?.let { show(it, !hidden) }
    }

    private fun setNavigationBarHidden(hidden: Boolean) {
        navigationBarHidden = hidden
        navigationBar?.let { show(it, !hidden) }
    }

    private fun show(view: View, visible: Boolean) {
        if (visible == (view.visibility == View.VISIBLE)) {
            return
        }
        view.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            val slideIn = TranslateAnimation(0f, 0f, -view.height.toFloat(), 0f)
            slideIn.duration = duration
            view.startAnimation(slideIn)
        }
    }

    companion object {
        private const val TOOLBAR_HIDDEN = "navigation_toolbar_hidden"
        private const val NAVIGATION_BAR_HIDDEN = "navigation_bar_hidden"
    }
}
