// Stand-in for the uni-app UTS runtime (part of the host program that loads these plugins):
// only the members that the plugins call, with JavaScript's number rules.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import java.math.BigDecimal
import java.math.RoundingMode

object Math {
    fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
    fun abs(x: Number): Number = kotlin.math.abs(x.toDouble())
}

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

// Kotlin's Double remainder keeps the dividend's sign, as JavaScript's does.
operator fun Number.rem(other: Number): Number = toDouble() % other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun Number.toFixed(digits: Int): String = BigDecimal(toDouble()).setScale(digits, RoundingMode.HALF_UP).toPlainString()

open class UTSArray<T> : ArrayList<T>() {
    fun push(vararg items: T): Int {
        addAll(items)
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

/** A JS function handed to a plugin; fnJS holds the plugin's own function for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}

object UTSAndroid {
    /** The host's activity, set by the host when it starts. */
    @JvmStatic
    var activity: Activity? = null

    /** What the host's activity hands its results to. */
    @JvmStatic
    val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = activity

    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        val granted = UTSArray<String>()
        permissions.filterTo(granted) { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
    }

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }
}
