// Stand-in for the uni-app runtime (the host program that loads this module): only what the module uses.
package com.taobao.weex;

import android.content.Context;

/** The page instance that a module runs in; its context is the host's activity. */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
