/*
 * Loader contract to start and stop loading, exposing a request code and a string array.
 */
package com.norvinor.appdirectload.loader;

public interface DirectoryLoader {
    /**
     * 启动加载
     */
    void start();

    int getRequestCode();

    /**
     * 获取名称数组
     */
    String[] getPermissions();

    void stop();

}
