/*
 * Callback for per-resource load progress and completion of all loading.
 */
package com.norvinor.appdirectload.callback;

public interface LoadListener {
    /**
     * 获取某资源进度
     */
    void onProgress(long progress);

    /**
     * 所有资源加载完毕
     */
    void onLoaded();
}
