/*
 * Finds keys by linear scan over parallel arrays; put grows both arrays together, so a key's index
 * always matches its value's.
 */
package collections

/** A small map kept in two parallel arrays, in insertion order. */
class LookupMap<K, V> {
    @JvmField
    var keySlots = arrayOfNulls<Any?>(4)

    @JvmField
    var valueSlots = arrayOfNulls<Any?>(4)

    @JvmField
    var count = 0

    private fun indexOf(key: K): Int = (0 until count).firstOrNull { keySlots[it] == key } ?: -1

    @Suppress("UNCHECKED_CAST")
    fun getOrDefault(key: K, defaultValue: V?): V? = indexOf(key).let { if (it < 0) defaultValue else valueSlots[it] as V }

    @Suppress("UNCHECKED_CAST")
    fun put(key: K, value: V): V? {
        val index = indexOf(key)
        if (index >= 0) return (valueSlots[index] as V).also { valueSlots[index] = value }
        if (count == keySlots.size) {
            keySlots = keySlots.copyOf(count * 2)
            valueSlots = valueSlots.copyOf(count * 2)
        }
        keySlots[count] = key
        valueSlots[count++] = value
        return null
    }
}
