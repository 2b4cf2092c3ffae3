/*
 * A time zone as offset text, raw offset in seconds and its ID.
 */
package uts.sdk.modules.jxlTimeZone

data class TimeZoneType(
    var timezoneOffset: String,
    var rawOffsetSeconds: Number,
    var tzName: String
)
