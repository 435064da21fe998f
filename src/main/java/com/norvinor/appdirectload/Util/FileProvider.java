/*
 * Hands out content URIs for files and opens the file a URI names, read-only. getUriForFile puts
 * the file's absolute path into the URI's path, and openFile reads that path back, so the same
 * file is found again with no lookup table. The query, type, insert, delete and update calls do
 * nothing.
 */
package com.norvinor.appdirectload.Util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a file to the app that gets a read grant on its content URI, such as the system
 * installer for the game's APK.
 */
public class FileProvider extends ContentProvider {

    /**
     * 获取文件的 content URI：content://authority/文件的绝对路径
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }

    /**
     * 只读打开 URI 指向的文件
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored, so even a caller asking to write gets a read-only
        // descriptor. The URI path is used as a filesystem path just as getUriForFile wrote it.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returning true reports the provider as loaded. There is no setup to run.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
