/*
 * Reaches the store's in-app review service: ReviewClient creates a ServiceConnector only when the
 * store package is installed, and ReviewRequest, run once bound, asks the service for the review
 * flow's PendingIntent.
 */
package review

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.common.api.Status
import playservice.ReviewService
import playservice.ServiceConnector
import shared.PlayLogger
import tasks.TaskSource

class ReviewClient(context: Context) {
    @JvmField
    val packageName: String = context.packageName

    @JvmField
    val service: ServiceConnector? = try {
        context.packageManager.getPackageInfo(STORE_PACKAGE, 0)
        ServiceConnector(context, Intent(ReviewService.ACTION).setPackage(STORE_PACKAGE))
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    companion object {
        const val STORE_PACKAGE = "com.android.vending"

        @JvmField
        val logger = PlayLogger("ReviewService")
    }
}

class ReviewException(@JvmField val status: Status) : Exception(status.statusMessage)

/** Runs on the connector's worker once the review service is bound. */
class ReviewRequest(private val client: ReviewClient, private val source: TaskSource, private val errorSource: TaskSource) : Runnable {
    override fun run() {
        // Any failure, such as a dropped binder or one that is not a local ReviewService,
        // completes errorSource and leaves source unset.
        try {
            val binder = client.service!!.binder!!
            val service = binder.queryLocalInterface(ReviewService.DESCRIPTOR) as ReviewService
            source.trySetResult(service.requestReviewFlow(client.packageName))
        } catch (e: Exception) {
            errorSource.trySetException(e)
        }
    }
}
