/*
 * Reads the JVM default time zone and returns its raw offset in seconds, its ID and that offset
 * formatted as a GMT string.
 */
package uts.sdk.modules.jxlTimeZone

import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.rem
import io.dcloud.uts.toFixed
import java.util.TimeZone

val getTimeZone: () -> TimeZoneType = fun (): TimeZoneType {
		// getRawOffset leaves out daylight saving, so this offset is the standard one all year.
		val rawOffsetSeconds = TimeZone.getDefault().getRawOffset() / 1000
		val tzName = TimeZone.getDefault().getID()
		return TimeZoneType(
			calculateTimezoneOffset(rawOffsetSeconds),
			rawOffsetSeconds,
			tzName
		)
	}

// Formats an offset in seconds as "GMT+H:M" / "GMT-H:M"
fun calculateTimezoneOffset(offsetInSeconds: Number): String {
    val offsetMinutes = Math.floor(offsetInSeconds / 60)
    val hours = Math.floor(Math.abs(offsetMinutes) / 60)
    // Example: 19800 gives 330 minutes, hours 5, minutes 30, so "GMT+5:30"; minutes are not
    // zero-padded, so 3600 gives "GMT+1:0".
    val minutes = Math.abs(offsetMinutes % 60)
    val sign = if (offsetMinutes >= 0) {
        "+"
    } else {
        "-"
    }
    val absHours = Math.abs(hours).toFixed(0)
    val minutesStr = minutes.toFixed(0)
    return "GMT".plus(sign).plus(absHours).plus(":").plus(minutesStr)
}

/**
 * Gives the same result as calling getTimeZone directly.
 */
fun getTimeZoneByJs(): TimeZoneType {
    return getTimeZone()
}
