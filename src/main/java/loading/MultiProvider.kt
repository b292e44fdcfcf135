/*
 * get returns the held value; create builds an empty EnumSet when that value is a parameterized
 * type whose first argument is a class.
 */
package loading

import constructors.InstanceFactory
import providers.ValueProvider
import java.lang.reflect.ParameterizedType
import java.util.EnumSet

/** Hands out what it holds; as a kind-29 factory, creates an empty EnumSet of the held type's element enum. */
class MultiProvider(@JvmField val kind: Int, private val arg: Any) : InstanceFactory, ValueProvider {
    override fun get(): Any = arg

    @Suppress("UNCHECKED_CAST")
    override fun create(): Any? {
        // EnumSet<TimeUnit> yields an empty TimeUnit set; a wildcard or type-variable argument
        // throws.
        val element = ((arg as? ParameterizedType)?.actualTypeArguments?.get(0) as? Class<*>)
            ?: throw IllegalStateException("Invalid EnumSet type: $arg")
        return EnumSet.noneOf(element as Class<Nothing>)
    }
}
