/*
 * Turns each phone-state broadcast into a call status and caller number, keeps both, and emits
 * them to the observer as a map.
 */
package phonestate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import callstate.CallStatus
import channels.EventEmitter

class CallStateReceiver(private val observer: EventEmitter) : BroadcastReceiver() {
    @JvmField
    var status = CallStatus.NOTHING

    @JvmField
    var phoneNumber: String? = null

    override fun onReceive(context: Context, intent: Intent) {
        // A missing or unrecognized state yields NOTHING instead of keeping the previous status.
        status = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> CallStatus.CALL_INCOMING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> CallStatus.CALL_STARTED
            TelephonyManager.EXTRA_STATE_IDLE -> CallStatus.CALL_ENDED
            else -> CallStatus.NOTHING
        }
        @Suppress("DEPRECATION")
        phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        // Sends the enum's name, such as "CALL_INCOMING", and a number that is null when the
        // broadcast carries none.
        observer.emit(mapOf("status" to status.name, "phoneNumber" to phoneNumber))
    }
}
