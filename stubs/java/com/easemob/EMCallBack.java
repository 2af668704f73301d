// Stand-in for the Easemob chat SDK: the callback of an asynchronous call such as login. It is
// called on a background thread.
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
