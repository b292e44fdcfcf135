package reflectutil

import java.lang.reflect.Constructor

object ReflectionSupport {
    /**
     * For ArrayList's int constructor this gives "java.util.ArrayList#ArrayList(int)".
     */
    @JvmStatic
    fun describe(constructor: Constructor<*>): String =
        constructor.declaringClass.name + "#" + constructor.declaringClass.simpleName +
            constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }

    @JvmStatic
    fun inaccessibleSuffix(e: Exception): String =
        if (e.javaClass.name == "java.lang.reflect.InaccessibleObjectException")
            "\nThe module of the declaring class does not open its package to this one."
        else ""
}
