/*
 * Requests camera access plus an image permission chosen by API level, then runs a scan and
 * reports the outcome through one completion callback. scan builds the permission list and, once
 * every permission is granted, hands off to toScan, which calls startScan and turns its four
 * strings into an HWScanResult. scanByJs adapts a JSON option object and a UTSCallback to scan.
 */
package uts.sdk.modules.hwScankit

import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.console

fun scan(options: HWScanOption?,complete: ((result: HWScanResult) -> Unit)){
    val tempList = _uA<String>("android.permission.CAMERA");
    console.error(Build.VERSION.SDK_INT)
    // The branches are exclusive: API 34 and up adds two media permissions, 33 adds only
    // READ_MEDIA_IMAGES, 29 to 32 adds READ_EXTERNAL_STORAGE, and below 29 only CAMERA is
    // requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { /* api34 */
        tempList.push("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        tempList.push("android.permission.READ_MEDIA_IMAGES");
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { /* api33 */ 
        tempList.push("android.permission.READ_MEDIA_IMAGES");
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { /* api29 */ 
        tempList.push("android.permission.READ_EXTERNAL_STORAGE");
    }
    UTSAndroid.requestSystemPermission(
        UTSAndroid.getUniActivity()!!,
        tempList,
        fun(allRight: Boolean, permissions: UTSArray<String>){
            if (allRight) {
                toScan(options,complete);
            } else {
                console.log(permissions);
            }
        },
        fun(doNotAskAgain: Boolean, permissions: UTSArray<String>){
            // Called whatever doNotAskAgain is, so every refusal reports error code 401 with a
            // null result.
            complete(HWScanResult(null,401,"permission not granted"));
        }
    )
}

fun toScan(options: HWScanOption?,complete: ((result: HWScanResult) -> Unit)){
    // res: [errorCode, errorMsg, scanResult, scanType]
    startScan(options?.titleType ?: 0, { res: UTSArray<String> ->
        val errCode = res[0]
        val errMsg = res[1]
        val scanResult = res[2]
        val scanType = res[3]
        // toInt throws if the first element is not numeric. Zero builds a result value; any other
        // code passes errMsg through with a null result.
        val code = errCode.toInt()
        if (code == 0) {
            val scanResultVal = HWScanResultVal(
                scanResult,
                scanType
            )
            complete(HWScanResult(
                result = scanResultVal,
                errorCode = code,
                errorMsg = errMsg
            ));
        } else {
            complete(HWScanResult(
                result = null,
                errorCode = code,
                errorMsg = errMsg
            ));
        }
    });
}

fun scanByJs (
	options: HWScanOptionJSONObject?,
	complete: UTSCallback
) {
    // Reuse the JS callback if present, otherwise wrap the UTSCallback itself
    val fnJS = complete.fnJS ?: run {
        // Storing the wrapper on complete lets later calls reuse the same function.
        complete.fnJS = fun(result: HWScanResult) {
            complete.invoke(result)
        }
        complete.fnJS
    }
    // Null options stay null, so toScan falls back to titleType 0.
    scan(options?.let { HWScanOption(
    titleType = it.titleType,
    ) }, fnJS as ((result: HWScanResult) -> Unit));
}
