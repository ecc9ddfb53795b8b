/*
 * Typed settings over one SharedPreferences file: each delegate reads and writes a single key with
 * its default when nothing is stored. Enums are stored by name, and an unknown name reads as the
 * default. The provider gives direct access by key, and its events field is the preferences file
 * itself for callers that edit it directly.
 */
package com.belnovo.diodos.common.store

import android.content.SharedPreferences
import kotlin.reflect.KProperty

fun SharedPreferences.asMapSettings(): StoreProvider = StoreProvider(this)

class StoreProvider(val events: SharedPreferences) {
    fun getInt(key: String, defaultValue: Int): Int = events.getInt(key, defaultValue)

    fun setInt(key: String, value: Int) = events.edit().putInt(key, value).apply()

    fun getLong(key: String, defaultValue: Long): Long = events.getLong(key, defaultValue)

    fun setLong(key: String, value: Long) = events.edit().putLong(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = events.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) = events.edit().putBoolean(key, value).apply()

    fun getString(key: String, defaultValue: String): String = events.getString(key, defaultValue) ?: defaultValue

    fun setString(key: String, value: String) = events.edit().putString(key, value).apply()

    fun getStringSet(key: String, defaultValue: Set<String>): Set<String> =
        events.getStringSet(key, defaultValue) ?: defaultValue

    fun setStringSet(key: String, value: Set<String>) = events.edit().putStringSet(key, value).apply()
}

class Store(val provider: StoreProvider) {
    class Delegate<T>(private val read: () -> T, private val write: (T) -> Unit) {
        var value: T
            get() = read()
            set(value) = write(value)

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
        }
    }

    fun int(key: String, defaultValue: Int) =
        Delegate({ provider.getInt(key, defaultValue) }, { provider.setInt(key, it) })

    fun long(key: String, defaultValue: Long) =
        Delegate({ provider.getLong(key, defaultValue) }, { provider.setLong(key, it) })

    fun boolean(key: String, defaultValue: Boolean) =
        Delegate({ provider.getBoolean(key, defaultValue) }, { provider.setBoolean(key, it) })

    fun string(key: String, defaultValue: String) =
        Delegate({ provider.getString(key, defaultValue) }, { provider.setString(key, it) })

    fun stringSet(key: String, defaultValue: Set<String>) =
        Delegate({ provider.getStringSet(key, defaultValue) }, { provider.setStringSet(key, it) })

    inline fun <reified T : Enum<T>> enum(key: String, defaultValue: T) =
        Delegate(
            { enumValues<T>().firstOrNull { it.name == provider.getString(key, defaultValue.name) } ?: defaultValue },
            { provider.setString(key, it.name) }
        )
}
