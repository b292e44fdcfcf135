/*
 * Returns the platform result, PERMISSION_GRANTED or PERMISSION_DENIED, for this process.
 */
package compat

import android.content.Context

object PermissionCompat {
    @JvmStatic
    fun check(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
