package plugin

import android.content.Context

/**
 * Holds the application Context given at construction.
 */
class PluginBinding(@JvmField val applicationContext: Context)
