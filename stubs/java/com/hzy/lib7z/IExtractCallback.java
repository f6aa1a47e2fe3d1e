/*
 * Stand-in for un7zip's IExtractCallback (com.hzy.lib7z, hzy3774): progress of an extraction.
 */
package com.hzy.lib7z;

public interface IExtractCallback {
    void onStart();

    void onGetFileNum(int fileNum);

    void onProgress(String name, long size);

    void onError(int errorCode, String message);

    void onSucceed();
}
