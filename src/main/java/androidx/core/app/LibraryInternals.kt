/*
 * Reflective access to library members that are private or package-private in the published
 * artifacts. The helper bags under library package names (SharedTextWatcher, Lock, NavUtilsMerged,
 * PathMotionMerged) hold copies of library code that reached these members directly; each lookup
 * here names the declaring class and the member, and the value or result is passed through
 * unchanged.
 */
package androidx.core.app

import java.lang.reflect.Field
import java.lang.reflect.Method

object LibraryInternals {
    private fun field(owner: Class<*>, name: String): Field =
        owner.getDeclaredField(name).apply { isAccessible = true }

    private fun method(owner: Class<*>, name: String, types: Array<out Class<*>>): Method =
        owner.getDeclaredMethod(name, *types).apply { isAccessible = true }

    /** Reads [name] as declared by [owner] (a superclass of target's class, or its own). */
    @JvmStatic
    fun get(target: Any, owner: Class<*>, name: String): Any? = field(owner, name).get(target)

    @JvmStatic
    fun set(target: Any, owner: Class<*>, name: String, value: Any?) {
        field(owner, name).set(target, value)
    }

    /** Calls the instance method [name] with parameter [types]; a null target calls a static. */
    @JvmStatic
    fun call(target: Any?, owner: Class<*>, name: String, types: Array<out Class<*>>, vararg args: Any?): Any? =
        try {
            method(owner, name, types).invoke(target, *args)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.cause ?: e
        }

    /** Builds an instance of the named class through its declared constructor with [types]. */
    @JvmStatic
    fun create(className: String, types: Array<out Class<*>>, vararg args: Any?): Any =
        Class.forName(className).getDeclaredConstructor(*types).apply { isAccessible = true }.newInstance(*args)
}
