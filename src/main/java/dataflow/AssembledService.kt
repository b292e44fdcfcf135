/*
 * Holds a kinded factory and mapper, a defaults choice, and an optional config and dependency,
 * with no behavior of its own.
 */
package dataflow

import app.bridge.KindedFactory
import app.bridge.KindedMapper
import inject.Dependency

class ServiceConfig

enum class ServiceDefaults { STANDARD }

class AssembledService(
    @JvmField val factory: KindedFactory,
    @JvmField val mapper: KindedMapper,
    @JvmField val defaults: ServiceDefaults,
    @JvmField val config: ServiceConfig?,
    @JvmField val dependency: Dependency?
)
