/*
 * Creates instances behind one create() call: by invoking a no-argument constructor, by building
 * an empty collection or map chosen by kind, or by throwing a stored message. AccessFilters passes
 * a null or empty filter list and throws ClassCastException for any other.
 */
package constructors

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

interface InstanceFactory {
    fun create(): Any?
}

class ConstructorFactory(private val constructor: Constructor<*>) : InstanceFactory {
    override fun create(): Any? = try {
        constructor.newInstance()
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

/** 0: TreeSet, 1: ArrayDeque, 2: ConcurrentSkipListMap, 3: TreeMap, 4: an insertion-ordered map. */
class ContainerFactory(private val kind: Int) : InstanceFactory {
    /**
     * Any kind other than 0 to 3 gets the insertion-ordered LinkedHashMap.
     */
    override fun create(): Any = when (kind) {
        0 -> TreeSet<Any?>()
        1 -> ArrayDeque<Any?>()
        2 -> ConcurrentSkipListMap<Any?, Any?>()
        3 -> TreeMap<Any?, Any?>()
        else -> LinkedHashMap<Any?, Any?>()
    }
}

/** 0: LinkedHashSet, 1: ArrayList, 2: ConcurrentHashMap, 3: LinkedHashMap. */
class DefaultContainerFactory(private val kind: Int) : InstanceFactory {
    override fun create(): Any = when (kind) {
        0 -> LinkedHashSet<Any?>()
        1 -> ArrayList<Any?>()
        2 -> ConcurrentHashMap<Any?, Any?>()
        else -> LinkedHashMap<Any?, Any?>()
    }
}

/** Kind 0: the type can't be instantiated; kind 1: its constructor can't be made accessible. */
class FailingFactory(private val message: String, @JvmField val kind: Int) : InstanceFactory {
    /**
     * Every call throws; kind is never read here.
     */
    override fun create(): Any? = throw IllegalStateException(message)
}

object AccessFilters {
    @JvmStatic
    fun check(filters: List<*>?) {
        if (!filters.isNullOrEmpty()) throw ClassCastException()
    }
}
