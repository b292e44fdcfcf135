/*
 * Holds an action mode's menu, title, subtitle and custom view; invalidate and finish pass this
 * mode to the adapter's prepare and destroy callbacks.
 */
package actionmodes

import android.view.View
import app.bridge.DispatchAdapter
import menus.MenuModel

class ActionModeBase(@JvmField val menu: MenuModel, @JvmField val adapter: DispatchAdapter) {
    var title: CharSequence? = null
    var subtitle: CharSequence? = null
    var customView: View? = null

    fun invalidate() {
        adapter.onPrepareActionMode(this, menu)
    }

    fun finish() {
        adapter.onDestroyActionMode(this)
    }
}
