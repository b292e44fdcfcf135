/*
 * Tests DispatchAdapter's kind-15 instance construction, where findConstructor chooses how to
 * build a requested type from a creator map, a filter list and built-in defaults. The t helper
 * captures a full generic Type, so make can ask for EnumSet<C> or Map<Int, String> with their type
 * arguments intact.
 */
package constructors

import app.bridge.DispatchAdapter
import app.bridge.DispatchAdapter.Companion.checkInstantiable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reflection.TypeRef
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.*
import java.util.concurrent.*

enum class C { A, B }
/**
 * Open so t can subclass it anonymously and recover X from the generic superclass.
 */
open class Tok<X>
/**
 * Built even though its only constructor is private.
 */
class Priv private constructor() { val ran = true }
/**
 * Construction runs this initializer, and the exception reaches the caller unwrapped.
 */
class Boom { init { throw IllegalArgumentException("boom") } }
/**
 * Has no no-arg constructor, so it is built without running its initializers.
 */
class NoArg(val x: Int) { val ran = true }

@RunWith(RobolectricTestRunner::class)
class ConstructionTest {
    /**
     * The anonymous subclass keeps Tok<X> as its generic superclass, and the first type argument
     * is the reified X.
     */
    private inline fun <reified X> t(): Type =
        (object : Tok<X>() {}.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    private fun make(type: Type, creators: Map<Any?, Any?> = emptyMap(), filters: List<Any> = emptyList()) =
        DispatchAdapter(creators, 15, filters).findConstructor(TypeRef<Any>(type)).create()

    @Test
    fun buildsInstances() {
        // The built set is empty, so its complement holds every constant.
        assertEquals(EnumSet.allOf(C::class.java), EnumSet.complementOf(make(t<EnumSet<C>>()) as EnumSet<C>))
        val m = make(t<EnumMap<C, String>>()) as EnumMap<C, String>
        assertTrue(m.isEmpty())
        // Accepting a C key shows the map was keyed by C, taken from the type argument.
        m[C.B] = "b"
        assertTrue((make(Priv::class.java) as Priv).ran)
        assertEquals("boom", assertThrows(IllegalArgumentException::class.java) { make(Boom::class.java) }.message)
        assertEquals(Vector::class.java, make(Vector::class.java)!!.javaClass)
        // The initializers never ran, so ran reads false even though it is declared true.
        assertFalse((make(NoArg::class.java) as NoArg).ran)
    }

    @Test
    fun containerDefaults() {
        // Each interface maps to its default implementation; Map gets LinkedHashMap whatever its
        // key type.
        mapOf(
            SortedSet::class.java to TreeSet::class.java, Set::class.java to LinkedHashSet::class.java,
            Queue::class.java to ArrayDeque::class.java, List::class.java to ArrayList::class.java,
            Collection::class.java to ArrayList::class.java,
            ConcurrentNavigableMap::class.java to ConcurrentSkipListMap::class.java,
            ConcurrentMap::class.java to ConcurrentHashMap::class.java, SortedMap::class.java to TreeMap::class.java,
            t<Map<Int, String>>() to LinkedHashMap::class.java, t<Map<String, Int>>() to LinkedHashMap::class.java,
            Map::class.java to LinkedHashMap::class.java,
        ).forEach { (type, impl) -> assertEquals(impl, make(type)!!.javaClass) }
    }

    @Test
    fun refusals() {
        for ((raw, start) in listOf(Runnable::class.java to "Interfaces", Number::class.java to "Abstract")) {
            // Returns a message for types that cannot be instantiated and null otherwise; make
            // throws that same message.
            val msg = checkInstantiable(raw)!!
            assertTrue(msg.startsWith(start))
            assertEquals(msg, assertThrows(IllegalStateException::class.java) { make(raw) }.message)
        }
        assertNull(checkInstantiable(NoArg::class.java))
        val type = t<List<String>>()
        // Creators are looked up by the full generic type and also by the raw class, and an Int in
        // either place ends in ClassCastException.
        for (creators in listOf(mapOf<Any?, Any?>(type to 1), mapOf<Any?, Any?>(List::class.java to 1)))
            assertThrows(ClassCastException::class.java) { make(type, creators) }
        // Filters are consulted even for a class that can be built directly, and an Int filter
        // fails the same way.
        assertThrows(ClassCastException::class.java) { make(Priv::class.java, filters = listOf(1)) }
        // A kind-15 adapter prints as its creator map.
        assertEquals(mapOf(1 to 2).toString(), DispatchAdapter(mapOf(1 to 2), 15, null).toString())
    }
}
