/*
 * Hands out one ViewPropertyAnimator per view, cached in a weak map so the same view always gets
 * the same animator while it is alive, and forwards inset requests for a view that may be null.
 */
package viewcompat

import android.view.View
import android.view.ViewPropertyAnimator
import java.util.WeakHashMap

object ViewSupport {
    @JvmField
    val viewTags = WeakHashMap<View, ViewPropertyAnimator>()

    @JvmStatic
    fun animate(view: View?): ViewPropertyAnimator = viewTags.getOrPut(view!!) { view.animate() }
}

object InsetsSupport {
    @JvmStatic
    fun requestApplyInsets(view: View?) {
        view?.requestApplyInsets()
    }
}
