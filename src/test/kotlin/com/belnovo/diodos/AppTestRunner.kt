/*
 * Robolectric's runner, with the app's own classes filed under kotlin.* loaded in the sandbox.
 * Robolectric hands every kotlin.* class to the outer class loader, which would give the app's
 * kotlin.ExceptionsMergedKt, kotlin.ResultMergedKt and kotlin.io.ByteStreamsMergedKt the outer
 * android.* classes and break every call between them and the sandboxed app.
 */
package com.belnovo.diodos

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        AppClassesConfiguration(super.createClassLoaderConfig(method))

    private class AppClassesConfiguration(base: InstrumentationConfiguration) : InstrumentationConfiguration(
        field(base, "classNameTranslations"),
        field(base, "interceptedMethods"),
        field(base, "instrumentedPackages"),
        field(base, "instrumentedClasses"),
        field(base, "classesToNotAcquire"),
        field(base, "packagesToNotAcquire"),
        field(base, "classesToNotInstrument"),
        field(base, "packagesToNotInstrument"),
        field(base, "classesToNotInstrumentRegex"),
    ) {
        override fun shouldAcquire(name: String): Boolean =
            APP_CLASSES.any { name.startsWith(it) } || super.shouldAcquire(name)
    }

    private companion object {
        val APP_CLASSES = listOf("kotlin.ExceptionsMergedKt", "kotlin.ResultMergedKt", "kotlin.io.ByteStreamsMergedKt")

        @Suppress("UNCHECKED_CAST")
        fun <T> field(config: InstrumentationConfiguration, name: String): T =
            InstrumentationConfiguration::class.java.getDeclaredField(name).apply { isAccessible = true }.get(config) as T
    }
}
