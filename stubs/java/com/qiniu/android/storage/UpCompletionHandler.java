// Stand-in for the Qiniu upload SDK: called on the main thread when an upload ends. res is the
// upload server's JSON answer ({"url": ...}), null when the upload failed.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

    void complete(String key, ResponseInfo info, JSONObject res);
}
