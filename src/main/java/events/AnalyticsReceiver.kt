/*
 * A callback that receives each analytics event's name and parameter bundle.
 */
package events

import android.os.Bundle

interface AnalyticsReceiver {
    fun onEvent(name: String, params: Bundle)
}
