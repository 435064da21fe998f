/*
 * Static Android helpers that hand an APK file to the system installer, copy bundled assets to
 * storage with progress callbacks, report free space on the data partition, check whether a
 * package is installed, and build a two-button dialog from a custom layout. copyAssets recurses
 * through asset folders and reports per-file progress to one LoadListener, and installApk depends
 * on a FileProvider whose authority is the app_pkg string resource plus ".provider". The helpers
 * keep no shared state.
 */
package com.norvinor.appdirectload.Util;

import aiwu.com.gamegarden.tw.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvinor.appdirectload.callback.LoadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CommonUtil {

    /**
     * Returns false without starting anything if the path is empty, missing, a directory or a
     * zero-length file. A true result only means the installer intent was sent, not that
     * installation finished.
     */
    public static boolean installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        boolean result = false;
        if (!isEmpty(filePath)) {
            File file = new File(filePath);
            if (file == null) return false;

            // 判断文件是否存在
            if (!file.exists()) return false;

            // 判断是否是文件
            if (!file.isFile()) return false;

            long fileLength = file.length();
            if (fileLength <= 0) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(context, context.getResources().getString(R.string.app_pkg) + ".provider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
            }
            // Needed when context is not an Activity, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        }
        return result;
    }

    /**
     * Only null and zero-length strings count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String content) {
        return (content == null || content.length() <= 0);
    }

    /**
     * 读取assets下的文件
     */
    public static void copyAssets(Context context, String fileName, String dir, boolean isExtor, LoadListener listener) {
        // AssetManager.list returns an empty array for a plain file and the child names for a
        // folder, so an empty result selects the single-file copy and anything else recurses. Any
        // exception is printed and swallowed, and the listener then gets no further call.
        try {
            String[] names = context.getAssets().list(fileName);
            if (names.length == 0) {
                InputStream in = context.getAssets().open(fileName);
                // The stream's available() value serves as the total size for both the progress
                // percentage and the up-to-date check below.
                int isize = in.available();
                byte[] buffer = new byte[1024];
                File file = new File(dir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // With isExtor the file goes to the external storage root under its asset path.
                // Otherwise it goes into dir with ".apk" appended to its own name.
                String cp = isExtor ? Environment.getExternalStorageDirectory() + File.separator + fileName : dir + File.separator + new File(fileName).getName() + ".apk";
                File file1 = new File(cp);
                FileOutputStream fos;
                // A missing target is created and filled in 1024-byte chunks. After each chunk the
                // bytes on disk become a percentage: for a 4096-byte asset the first chunk gives
                // 1024 * 100 / 4096 = 25, sent to onProgress, and the last chunk reaches 100,
                // which calls onLoaded instead.
                if (!file1.exists()) {
                    file1.createNewFile();

                    fos = new FileOutputStream(file1);
                    int len = -1;
                    while ((len = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        if (listener != null) {
                            long dl = file1.length();
                            long rate = dl * 100 / isize;
                            if (rate < 100) {
                                listener.onProgress(rate);
                            } else {
                                listener.onLoaded();
                            }
                        }
                    }
                    fos.flush();
                    in.close();
                    fos.close();
                } else {
                    // An existing target of a different length is rewritten from the start, since
                    // FileOutputStream truncates it, with the same progress reporting.
                    if (file1.length() != isize) {
                        fos = new FileOutputStream(file1);
                        int len = -1;
                        while ((len = in.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            if (listener != null) {
                                long dl = file1.length();
                                long rate = dl * 100 / isize;
                                if (rate < 100) {
                                    listener.onProgress(rate);
                                } else {
                                    listener.onLoaded();
                                }
                            }
                        }
                        fos.flush();
                        in.close();
                        fos.close();
                    } else {
                        // An existing target whose length already matches counts as complete:
                        // onLoaded fires once and nothing is written.
                        if (listener != null) {
                            listener.onLoaded();
                        }
                        in.close();
                        return;
                    }
                }
            } else {
                // A folder is mirrored under the external storage root by its asset path, whatever
                // dir was, and each child is copied with that folder as its dir. With isExtor
                // false, files inside it still get ".apk" appended.
                String tmpPath = Environment.getExternalStorageDirectory() + File.separator + fileName;
                File file = new File(tmpPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                for (String name : names) {
                    copyAssets(context, fileName + File.separator + name, tmpPath, isExtor, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取手机可用内存
     */
    public static long getAvailableStorage() {
        // Both counts are held as long before multiplying, so large partitions do not overflow
        // int: 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
        File dataDir = Environment.getDataDirectory();
        StatFs sf = new StatFs(dataDir.getPath());
        long blockSize = sf.getBlockSize();
        long availableCount = sf.getAvailableBlocks();
        return blockSize * availableCount;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // An unknown package throws NameNotFoundException, the false case.
        // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, which then
        // count as installed.
        if (isEmpty(packageName)) return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showDialog(final Context context, String title, String text, String check_txt, final DialogInterface.OnClickListener listener1,
                                  String cancel_txt, final DialogInterface.OnClickListener listener2, boolean cancel, final boolean keycanceldialog) {
        // The layout must hold dialog_title, dialog_content, btn_check and btn_cancel; it becomes
        // the whole window content at the end.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_dialog_normal, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.create();
        // The dialog is shown before its window content is replaced, because an AlertDialog
        // installs its own layout when first shown and would otherwise cover the custom view.
        dialog.show();
        // cancel only governs touches outside the dialog; the back key is handled by the listener
        // below.
        dialog.setCanceledOnTouchOutside(cancel);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // With keycanceldialog true, back dismisses the dialog and the event is passed on;
                // when false, back is consumed and the dialog stays. Other keys are left
                // unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && keycanceldialog) {
                    dialog.dismiss();
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && !keycanceldialog) {
                    return true;
                }
                return false;
            }
        });
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        TextView dialog_content = view.findViewById(R.id.dialog_content);
        dialog_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        dialog_content.setText(text);
        Button btn_check = view.findViewById(R.id.btn_check);
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        // An empty label hides the button. Otherwise a click calls listener1 with BUTTON_POSITIVE,
        // then dismisses after checking isShowing, since the listener may already have closed it;
        // with no listener the click only dismisses.
        if (!CommonUtil.isEmpty(check_txt)) {
            btn_check.setVisibility(View.VISIBLE);
            btn_check.setText(check_txt);
            if (listener1 != null) {
                btn_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener1.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                btn_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        } else {
            btn_check.setVisibility(View.GONE);
        }

        // Same rules as the confirm button, reporting BUTTON_NEGATIVE to listener2.
        if (!CommonUtil.isEmpty(cancel_txt)) {
            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel.setText(cancel_txt);
            if (listener2 != null) {
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener2.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        } else {
            btn_cancel.setVisibility(View.GONE);
        }
        dialog.getWindow().setContentView(view);
    }
}
