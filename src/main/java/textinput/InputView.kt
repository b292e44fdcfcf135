/*
 * Supplies a plain View subclass and a helper that turns off automatic handwriting input on a
 * view.
 */
package textinput

import android.content.Context
import android.view.View

open class InputView(context: Context) : View(context)

object InputSupport {
    @JvmStatic
    fun configure(view: View) {
        view.setAutoHandwritingEnabled(false)
    }
}
