/*
 * Keeps a window's action-mode view, popup and fade animation; a kind-2 FadeListener, when the
 * fade ends, hides the view, dismisses the popup and drops the animation.
 */
package appcompat

import actionmodes.ActionModeBase
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.Gravity
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.Window
import android.widget.PopupWindow
import app.bridge.DispatchAdapter
import viewcompat.InsetsSupport

class CompatDelegate(@JvmField val window: Window, @JvmField val subDecor: View?) {
    @JvmField
    var actionMode: ActionModeBase? = null

    @JvmField
    var actionModeView: View? = null

    @JvmField
    var actionModePopup: PopupWindow? = null

    @JvmField
    var fadeAnimation: ViewPropertyAnimator? = null

    @JvmField
    val showActionModePopup = Runnable {
        actionModePopup?.showAtLocation(actionModeView, Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
    }

    fun onActionModeCleared() {
        window.callback?.onActionModeFinished(null)
    }
}

class FadeListener(private val kind: Int, private val adapter: DispatchAdapter) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (kind != 2) return
        val delegate = adapter.secondary as CompatDelegate
        delegate.actionModeView?.visibility = View.GONE
        delegate.actionModePopup?.dismiss()
        // Detaches this listener from the ended animator and clears the field, so the delegate no
        // longer holds a fade animation.
        delegate.fadeAnimation?.setListener(null)
        delegate.fadeAnimation = null
        InsetsSupport.requestApplyInsets(delegate.subDecor)
    }
}
