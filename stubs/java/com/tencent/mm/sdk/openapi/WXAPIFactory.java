/*
 * Stand-in for the WeChat Open SDK (com.tencent.mm.sdk): not the library; no registry serves it.
 * The handle it makes talks to no WeChat app: registerApp and sendReq answer false (as the library does when
 * WeChat is not installed) and log why.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.w(TAG, "WeChat is not reachable from this build (stand-in SDK): app " + id + " not registered");
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.w(TAG, "WeChat is not reachable from this build (stand-in SDK): request " + req.transaction + " not sent");
                return false;
            }
        };
    }
}
