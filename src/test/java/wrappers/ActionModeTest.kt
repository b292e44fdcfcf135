/*
 * Tests CallbackAdapter, which hands a framework ActionMode.Callback wrappers around an
 * ActionModeBase and its MenuModel inside a CompatDelegate. Prepare must reuse the same wrappers.
 * Finish must run the callback's destroy while the delegate still holds the mode, then clear it
 * and tell the activity. It then fades the action-mode view out, hiding it and dismissing the
 * popup when the fade ends.
 */
package wrappers

import actionmodes.ActionModeBase
import android.app.Activity
import android.os.Looper
import android.view.*
import android.widget.PopupMenu
import android.widget.PopupWindow
import app.bridge.DispatchAdapter
import appcompat.CompatDelegate
import menus.MenuModel
import menus.MenuWrapper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionModeTest {
    class A : Activity() {
        var finished = 0
        override fun onActionModeFinished(mode: ActionMode?) { finished++ }
    }

    private val activity = Robolectric.buildActivity(A::class.java).setup().get()
    private val view = View(activity).also { activity.setContentView(it) }
    private val delegate = CompatDelegate(activity.window, activity.window.decorView).also { it.actionModeView = view }
    private val seen = ArrayList<Any?>()
    private val adapter = DispatchAdapter(CallbackAdapter(activity, object : ActionMode.Callback {
        override fun onCreateActionMode(m: ActionMode, menu: Menu) = true
        override fun onActionItemClicked(m: ActionMode, item: MenuItem) = false
        override fun onPrepareActionMode(m: ActionMode, menu: Menu): Boolean {
            seen.addAll(listOf(m, menu))
            // Adds an item on each call and returns true only from the second call on: 1 item
            // gives false, 2 gives true, and invalidate makes it 3.
            return menu.add("x").let { menu.size() > 1 }
        }
        // Records the delegate's mode at destroy time, which shows that destroy runs before the
        // delegate clears it.
        override fun onDestroyActionMode(m: ActionMode) { seen.addAll(listOf(m, delegate.actionMode)) }
    }), 0, delegate)
    private val model = MenuModel(PopupMenu(activity, view).menu)
    private val mode = ActionModeBase(model, adapter).also { delegate.actionMode = it }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun prepareHandsSameWrappers() {
        assertEquals(listOf(false, true), List(2) { adapter.onPrepareActionMode(mode, model) })
        mode.invalidate()
        assertEquals(3, model.size())
        // Six recorded values but only two distinct objects: the wrappers are cached, not rebuilt
        // per call.
        assertEquals(2, seen.toSet().size)
        assertSame(mode, (seen[0] as CallbackAdapter.ModeWrapper).mode)
        assertSame(model, (seen[1] as MenuWrapper).model)
    }

    @Test
    fun destroyTellsCallbackThenFadesOut() {
        // A running translation is set as the fade animation; finish cancels it, so after idling
        // translationX stays 0.
        delegate.fadeAnimation = view.animate().translationX(9f).apply { start() }
        mode.finish()
        assertSame(mode, (seen[0] as CallbackAdapter.ModeWrapper).mode)
        assertSame(mode, seen[1])
        assertNull(delegate.actionMode)
        assertEquals(1, activity.finished)
        // The fade runs on the main looper, so the view stays visible until it is idled.
        assertEquals(View.VISIBLE, view.visibility)
        idle()
        assertEquals(0f, view.alpha)
        assertEquals(0f, view.translationX)
        assertEquals(View.GONE, view.visibility)
        assertNull(delegate.fadeAnimation)
    }

    @Test
    fun fadeEndDismissesPopup() {
        val popup = PopupWindow(View(activity), 9, 9)
        delegate.actionModePopup = popup
        delegate.showActionModePopup.run()
        assertTrue(popup.isShowing)
        mode.finish()
        idle()
        assertFalse(popup.isShowing)
    }
}
