// Stand-in for the WeChat SDK: creates the IWXAPI handle. Billing is not rebuilt and WeChat is not
// installed here, so the app cannot be registered and no request goes through: both answer false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    // The pay request last given to sendReq, as the WeChat app would have received it.
    public static PayReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean sendReq(PayReq req) {
                lastReq = req;
                return false;
            }
        };
    }
}
