/*
 * Declares a single-method conversion from one nullable value to another, so a lambda can serve as
 * it.
 */
package transforms

fun interface ValueMapper {
    fun map(value: Any?): Any?
}
