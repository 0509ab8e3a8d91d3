/*
 * Holds the Application in a write-once delegate: init stores it, instance() returns it, and
 * reading before init or calling init a second time throws IllegalStateException.
 */
package com.cytelix.module_base

import android.app.Application
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AppContext {
    private class NotNullSingleValueVar<T> : ReadWriteProperty<Any?, T> {
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("application not initialized")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The setter accepts a value only while the slot is still null.
            this.value = if (this.value == null) value else throw IllegalStateException("application not initialized")
        }
    }

    companion object {
        private var instance by NotNullSingleValueVar<Application>()

        @JvmStatic
        fun instance() = instance

        fun init(instance: Application) {
            this.instance = instance
        }
    }
}
