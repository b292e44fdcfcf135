/*
 * Adapts ActionModeBase objects to the platform ActionMode API and also receives analytics events,
 * opening a one-shot latch. wrap keeps one ModeWrapper per base mode, and each wrapper forwards
 * title, subtitle, custom view, invalidate and finish straight to its mode. Menus are wrapped
 * lazily and cached in menus, keyed by the mode's own menu, so repeated getMenu calls for that
 * menu return the same MenuWrapper.
 */
package wrappers

import actionmodes.ActionModeBase
import android.content.Context
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import collections.LookupMap
import events.AnalyticsReceiver
import menus.MenuWrapper
import java.util.concurrent.CountDownLatch

class CallbackAdapter(@JvmField val context: Context, @JvmField val callback: ActionMode.Callback?) : AnalyticsReceiver {
    /**
     * Shared by every ModeWrapper of this adapter, so two modes with the same menu object share
     * one wrapper.
     */
    @JvmField
    val menus = LookupMap<Menu, Menu>()

    /** Released by the crash reporter's "_ae" (app exception) event; the crash path waits on it. */
    @JvmField
    val latch = CountDownLatch(1)

    /**
     * Searched linearly by wrap, and entries are only ever added, never removed.
     */
    private val modes = ArrayList<ModeWrapper>()

    override fun onEvent(name: String, params: Bundle) {
        // Other event names are ignored, and after the first _ae further countDown calls leave the
        // count at zero.
        if (name == "_ae") latch.countDown()
    }

    /**
     * Modes are matched by identity, not equals, so an equal but distinct mode gets its own
     * wrapper.
     */
    fun wrap(mode: ActionModeBase): ActionMode =
        modes.firstOrNull { it.mode === mode } ?: ModeWrapper(mode).also { modes.add(it) }

    inner class ModeWrapper(@JvmField val mode: ActionModeBase) : ActionMode() {
        override fun setTitle(title: CharSequence?) {
            mode.title = title
        }

        /**
         * Resolves the resource through the adapter's context, then reuses the CharSequence
         * overload so both paths write mode.title.
         */
        override fun setTitle(resId: Int) = setTitle(context.getString(resId))

        override fun setSubtitle(subtitle: CharSequence?) {
            mode.subtitle = subtitle
        }

        override fun setSubtitle(resId: Int) = setSubtitle(context.getString(resId))

        override fun setCustomView(view: View?) {
            mode.customView = view
        }

        override fun invalidate() = mode.invalidate()

        override fun finish() = mode.finish()

        /**
         * getOrDefault with a null default lets a missing entry fall through to building a
         * MenuWrapper and storing it under mode.menu.
         */
        override fun getMenu(): Menu = menus.getOrDefault(mode.menu, null) ?: MenuWrapper(context, mode.menu).also { menus.put(mode.menu, it) }

        override fun getTitle() = mode.title

        override fun getSubtitle() = mode.subtitle

        override fun getCustomView() = mode.customView

        /**
         * Builds a new inflater on every call, bound to the adapter's context.
         */
        override fun getMenuInflater() = MenuInflater(context)
    }
}
