package com.veldevex.meetingclient.channels

import com.veldevex.meetingclient.ui.activities.FlutterActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall

@Suppress("UNCHECKED_CAST")
abstract class Channel(flutterActivity: FlutterActivity) {
    val flutterActivity = flutterActivity

    var verboseLogging: Boolean = false
        private set

    private var _initialized: Boolean = false
    val initialized get() = _initialized

    /**
     * The flag is set only after doInitialize returns, so if it throws, the channel stays
     * uninitialized.
     */
    fun initialize(flutterEngine: FlutterEngine) {
        doInitialize(flutterEngine)
        _initialized = true
    }

    /**
     * The flag is cleared before doDestroy, so subclass teardown already sees the channel as
     * uninitialized.
     */
    open fun destroy() {
        _initialized = false
        doDestroy()
    }

    abstract fun doInitialize(flutterEngine: FlutterEngine)

    abstract fun doDestroy()

    protected fun MethodCall.readOptionalBoolArgument(name: String): Boolean? {
        return argument<Boolean>(name)
    }

    protected fun MethodCall.readBoolArgument(name: String, defaultValue: Boolean = false): Boolean {
        return readOptionalBoolArgument(name) ?: defaultValue
    }

    protected fun MethodCall.readOptionalIntArgument(name: String): Int? {
        // Number is accepted because Flutter's standard codec sends integers as Integer or Long
        // depending on their size. toInt truncates values beyond the Int range.
        return argument<Number>(name)?.toInt()
    }

    protected fun MethodCall.readIntArgument(name: String, defaultValue: Int = 0): Int {
        return readOptionalIntArgument(name) ?: defaultValue
    }

    protected fun MethodCall.readOptionalLongArgument(name: String): Long? {
        return argument<Number>(name)?.toLong()
    }

    protected fun MethodCall.readLongArgument(name: String, defaultValue: Long = 0): Long {
        return readOptionalLongArgument(name) ?: defaultValue
    }

    protected fun MethodCall.readOptionalStringArgument(name: String): String? {
        return argument<String>(name)
    }

    protected fun MethodCall.readStringArgument(name: String, defaultValue: String = ""): String {
        return readOptionalStringArgument(name) ?: defaultValue
    }

    protected fun MethodCall.readIntArrayArgument(name: String): IntArray {
        val array = mutableListOf<Int>()
        // An absent argument gives an empty array, and null elements are dropped rather than
        // mapped to zero.
        argument<List<Number>>(name)?.filterNotNull()?.forEach {
            array.add(it.toInt())
        }
        return array.toIntArray()
    }

    protected fun MethodCall.readLongArrayArgument(name: String): LongArray {
        val array = mutableListOf<Long>()
        argument<List<Number>>(name)?.filterNotNull()?.forEach {
            array.add(it.toLong())
        }
        return array.toLongArray()
    }

    protected fun MethodCall.readStringMapArgument(name: String): Map<String, String> {
        // An absent argument gives an empty map. Keys and values are not type-checked here.
        return argument<Map<String, String>>(name) ?: emptyMap<String, String>()
    }
}
