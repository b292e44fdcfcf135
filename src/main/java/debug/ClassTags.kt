/*
 * Writes a short type-and-identity tag, leaving the brace open for the caller.
 */
package debug

object ClassTags {
    /** Appends "SimpleName{hex identity", or "null". */
    @JvmStatic
    fun append(obj: Any?, builder: StringBuilder) {
        if (obj == null) {
            builder.append("null")
            return
        }
        // Anonymous classes have an empty simple name, so the binary name after the last dot, such
        // as Foo$1, is used.
        val name = obj.javaClass.simpleName.ifEmpty { obj.javaClass.name.substringAfterLast('.') }
        builder.append(name).append('{').append(Integer.toHexString(System.identityHashCode(obj)))
    }
}
