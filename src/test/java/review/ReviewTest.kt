/*
 * Tests ReviewClient through DispatchAdapter.requestInAppReview. With no store package the client
 * has no service, and the task fails at once with status -1. With the store installed, bind
 * requests go to ReviewServiceStandIn and waiting requests queue in pendingSources on the
 * service's handler looper. They are all answered once the connection arrives, while a failed bind
 * fails them and empties the queue.
 */
package review

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import app.bridge.DispatchAdapter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playservice.ReviewService
import playstore.ReviewServiceStandIn
import reviewerrors.ReviewErrors

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun storeClient(): ReviewClient {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ReviewClient.STORE_PACKAGE })
        // Routes the review bind intent for the store package to the ReviewServiceStandIn binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ReviewService.ACTION).setPackage(ReviewClient.STORE_PACKAGE),
            ComponentName(ReviewClient.STORE_PACKAGE, "Review"), ReviewServiceStandIn(app))
        return ReviewClient(app)
    }

    @Test
    fun noStoreFailsAtOnce() {
        val client = ReviewClient(app)
        assertNull(client.service)
        val e = DispatchAdapter(client).requestInAppReview().exception as ReviewException
        assertEquals(-1, e.status.statusCode)
        // The message holds the code, the text from ReviewErrors.messages, then a reference link.
        assertEquals("Review Error(-1): ${ReviewErrors.messages[-1]} (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#PLAY_STORE_NOT_FOUND)", e.message)
    }

    @Test
    fun storeAnswersEveryWaitingRequest() {
        val client = storeClient()
        val worker = shadowOf(client.service!!.handler().looper)
        val tasks = List(2) { DispatchAdapter(client).requestInAppReview() }
        // Worker idle queues both requests; the main looper then delivers the connection, and a
        // second worker idle answers them.
        worker.idle()
        assertEquals(2, client.service.pendingSources.size)
        shadowOf(Looper.getMainLooper()).idle()
        worker.idle()
        for (t in tasks) assertEquals("${app.packageName}.REVIEW_FLOW", shadowOf(t.getResult() as PendingIntent).savedIntent.action)
        assertTrue(client.service.pendingSources.isEmpty())
    }

    @Test
    fun failedBindEmptiesPendingSources() {
        // Makes binding the review action fail.
        shadowOf(app).declareActionUnbindable(ReviewService.ACTION)
        val client = storeClient()
        val task = DispatchAdapter(client).requestInAppReview()
        shadowOf(client.service!!.handler().looper).idle()
        assertTrue(task.exception is IllegalStateException)
        assertTrue(client.service.pendingSources.isEmpty())
    }
}
