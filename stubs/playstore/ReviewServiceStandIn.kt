// Stand-in for the app store's in-app review service: answers each request with a review-flow PendingIntent for the package.
package playstore

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import playservice.ReviewService

class ReviewServiceStandIn(private val context: Context) : Binder(), ReviewService {
    init {
        attachInterface(this, ReviewService.DESCRIPTOR)
    }

    override fun asBinder() = this

    override fun requestReviewFlow(packageName: String): PendingIntent =
        PendingIntent.getActivity(context, 0, Intent("$packageName.REVIEW_FLOW").setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
}
