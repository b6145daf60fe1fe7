/*
 * Base class for Flutter method-channel handlers tied to a FlutterActivity. initialize and destroy
 * wrap the subclass hooks doInitialize and doDestroy and keep the initialized flag. The flag is
 * set only after doInitialize returns, and it is cleared before doDestroy runs. The protected
 * helpers read named arguments from a MethodCall and fall back to a default or an empty value when
 * the argument is missing.
 */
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

    fun initialize(flutterEngine: FlutterEngine) {
        doInitialize(flutterEngine)
        // If doInitialize throws, this line is never reached and initialized stays false.
        _initialized = true
    }

    open fun destroy() {
        // Cleared first, so the flag already reads false while doDestroy runs, and it stays false
        // even if doDestroy throws.
        _initialized = false
        doDestroy()
    }

    abstract fun doInitialize(flutterEngine: FlutterEngine)

    abstract fun doDestroy()

    protected fun readOptionalBoolArgument(call: MethodCall, name: String): Boolean? {
        return call.argument<Boolean>(name)
    }

    protected fun readBoolArgument(call: MethodCall, name: String, defaultValue: Boolean = false): Boolean {
        return readOptionalBoolArgument(call, name) ?: defaultValue
    }

    protected fun readOptionalIntArgument(call: MethodCall, name: String): Int? {
        // Read as Number because Flutter's standard codec sends Dart ints as Integer or Long
        // depending on size. toInt keeps only the low 32 bits of a larger value.
        return call.argument<Number>(name)?.toInt()
    }

    protected fun readIntArgument(call: MethodCall, name: String, defaultValue: Int = 0): Int {
        return readOptionalIntArgument(call, name) ?: defaultValue
    }

    protected fun readOptionalLongArgument(call: MethodCall, name: String): Long? {
        return call.argument<Number>(name)?.toLong()
    }

    protected fun readLongArgument(call: MethodCall, name: String, defaultValue: Long = 0): Long {
        return readOptionalLongArgument(call, name) ?: defaultValue
    }

    protected fun readOptionalStringArgument(call: MethodCall, name: String): String? {
        return call.argument<String>(name)
    }

    protected fun readStringArgument(call: MethodCall, name: String, defaultValue: String = ""): String {
        return readOptionalStringArgument(call, name) ?: defaultValue
    }

    /**
     * A missing argument gives an empty array, and null elements are dropped, so the result can be
     * shorter than the list that was sent.
     */
    protected fun readIntArrayArgument(call: MethodCall, name: String): IntArray {
        val array = mutableListOf<Int>()
        call.argument<List<Number>>(name)?.filterNotNull()?.forEach {
            array.add(it.toInt())
        }
        return array.toIntArray()
    }

    protected fun readLongArrayArgument(call: MethodCall, name: String): LongArray {
        val array = mutableListOf<Long>()
        call.argument<List<Number>>(name)?.filterNotNull()?.forEach {
            array.add(it.toLong())
        }
        return array.toLongArray()
    }

    protected fun readStringMapArgument(call: MethodCall, name: String): Map<String, String> {
        // A missing argument gives an empty map instead of null.
        return call.argument<Map<String, String>>(name) ?: emptyMap<String, String>()
    }
}
