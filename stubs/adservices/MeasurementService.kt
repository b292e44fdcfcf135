// Stand-in for the platform's ad-services measurement API (registerTrigger), which needs the device's ad-services host.
package adservices

import android.net.Uri
import android.os.OutcomeReceiver
import java.util.concurrent.Executor

class MeasurementService {
    /** Accepts a well-formed https URI with a host and fails any other. */
    fun registerTrigger(trigger: Uri, executor: Executor, callback: OutcomeReceiver<Any, Exception>) {
        // Only checks the URI locally; the platform's MeasurementManager also sends the
        // registration request.
        executor.execute {
            if (trigger.scheme == "https" && !trigger.host.isNullOrEmpty()) {
                callback.onResult(Any())
            } else {
                callback.onError(IllegalArgumentException("Invalid trigger URI: $trigger"))
            }
        }
    }
}
