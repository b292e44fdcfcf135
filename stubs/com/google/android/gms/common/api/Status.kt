// Stands for the Play-services Status: a result code with its message.
package com.google.android.gms.common.api

import android.app.PendingIntent

/**
 * Unlike the library's Status, this one has no getters and no isSuccess().
 */
class Status(
    @JvmField val statusCode: Int,
    @JvmField val statusMessage: String?,
    @JvmField val pendingIntent: PendingIntent?,
    @JvmField val connectionResult: Any?
)
