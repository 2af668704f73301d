// Stand-in for the Alipay SDK: the payment task. Billing is not rebuilt, so every payment ends as
// one the user cancelled (resultStatus 6001), answered in the SDK's result format.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    // The order string last handed over, as the Alipay app would have received it.
    public static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        lastOrderInfo = orderInfo;
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
