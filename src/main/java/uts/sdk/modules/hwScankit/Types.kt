/*
 * Plain data holders for the scan plugin's option and its answer, whose result is null when
 * nothing was read.
 */
package uts.sdk.modules.hwScankit

data class HWScanOption(var titleType: Number? = null)

data class HWScanOptionJSONObject(var titleType: Number? = null)

data class HWScanResultVal(var scanResult: String, var scanType: String)

data class HWScanResult(var result: HWScanResultVal?, var errorCode: Number, var errorMsg: String)
