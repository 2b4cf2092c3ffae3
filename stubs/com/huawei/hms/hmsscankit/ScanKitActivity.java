// Stand-in for Huawei Scan Kit's scan screen. The camera is a device and is not here: whoever runs the
// plugin (the example or a test, under Robolectric) answers this activity with its result.
package com.huawei.hms.hmsscankit;

import android.app.Activity;

public class ScanKitActivity extends Activity {
}
