/*
 * SharedPreferences held in memory only: Store's last fallback when the encrypted prefs can't be
 * opened. Nothing survives the process.
 */
package com.torririx.app.data

import android.content.SharedPreferences

/**
 * Holds only non-null values, because commit removes a key instead of storing null, so a key
 * present here always has a stored value. Every read and write of it goes through
 * synchronized(values).
 */
class MemorySharedPreferences : SharedPreferences {
    private val values = mutableMapOf<String, Any?>()
    private val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    /**
     * Returns a copy made under the lock, so later commits don't change the map the caller holds.
     */
    override fun getAll(): Map<String, *> = synchronized(values) { values.toMap() }
    override fun getString(key: String, defValue: String?): String? = get(key, defValue)
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = get(key, defValues)
    override fun getInt(key: String, defValue: Int): Int = get(key, defValue)
    override fun getLong(key: String, defValue: Long): Long = get(key, defValue)
    override fun getFloat(key: String, defValue: Float): Float = get(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean): Boolean = get(key, defValue)
    override fun contains(key: String): Boolean = synchronized(values) { key in values }
    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners += listener
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners -= listener
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> get(key: String, defValue: T): T = synchronized(values) {
        if (key in values) values[key] as T else defValue
    }

    /**
     * Buffers puts and removals per editor. Nothing reaches values until commit, so an editor that
     * is never committed changes nothing.
     */
    private inner class Editor : SharedPreferences.Editor {
        private val changes = mutableMapOf<String, Any?>()
        private var clear = false

        override fun putString(key: String, value: String?) = apply { changes[key] = value }
        /**
         * Keeps a copy of the set, so changing the caller's set afterwards doesn't change the
         * pending value.
         */
        override fun putStringSet(key: String, values: Set<String>?) = apply { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { changes[key] = value }
        override fun putLong(key: String, value: Long) = apply { changes[key] = value }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
        // A removal is recorded as a null value, which commit turns into removing the key.
        override fun remove(key: String) = apply { changes[key] = null }
        override fun clear() = apply { clear = true }

        /**
         * The clear flag is applied before the buffered changes, so clear().putInt("a",
         * 1).commit() leaves just a = 1. putString(key, null) also removes the key, since both
         * leave null in changes.
         */
        override fun commit(): Boolean {
            synchronized(values) {
                if (clear) values.clear()
                for ((key, value) in changes) if (value == null) values.remove(key) else values[key] = value
            }
            // Listeners run after the lock is released, once for each changed key. Each gets the
            // preferences object, not the editor.
            for (key in changes.keys) listeners.forEach { it.onSharedPreferenceChanged(this@MemorySharedPreferences, key) }
            return true
        }

        /**
         * Runs commit at once on the calling thread; nothing is deferred.
         */
        override fun apply() {
            commit()
        }
    }
}
