// Stand-in for the Qiniu upload SDK: the outcome of an upload, the HTTP status of the upload
// server's answer, or -1 when no answer came (missing file, connection failure).
package com.qiniu.android.http;

public class ResponseInfo {

    private final int statusCode;
    private final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
