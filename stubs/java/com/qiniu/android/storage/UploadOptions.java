// Stand-in for the Qiniu upload SDK: upload options. The app passes none (null); there are no options.
package com.qiniu.android.storage;

public class UploadOptions {
}
