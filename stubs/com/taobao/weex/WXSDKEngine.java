// Stand-in for the uni-app runtime (the host program that loads this module): only what the module uses.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {

    /** A module that the runtime creates, hands its SDK instance and tells of results and its end. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;
        public WXSDKInstance mUniSDKInstance;

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public abstract void destroy();
    }
}
