/*
 * Drives a one-screen game installer. On creation it checks the device API level and free storage
 * against string resources, then asks for storage permissions through a PermissionHelper built
 * with this activity as its DirectoryLoader. The start callback launches two worker threads that
 * copy asset trees to external storage: one copies a data pack and one copies the game file
 * directory. Both threads report progress and completion to a main-thread Handler, which shares
 * boolean flags with the rest of the class. Only when both copies have finished is the APK
 * installer opened, at most once per run, with a detour through the unknown-sources settings
 * screen on Android 8.0 and above.
 */
package com.norvinor.appdirectload;

import aiwu.com.gamegarden.tw.R;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinor.appdirectload.Util.CommonUtil;
import com.norvinor.appdirectload.Util.PermissionHelper;
import com.norvinor.appdirectload.View.BorderTextView;
import com.norvinor.appdirectload.callback.LoadListener;
import com.norvinor.appdirectload.loader.DirectoryLoader;

import java.text.DecimalFormat;

/**
 * Acts as the DirectoryLoader for its own PermissionHelper, supplying the permission list, the
 * request code, and the start and stop actions.
 */
public class MainActivity extends Activity implements DirectoryLoader {

    private TextView versionText;         // 版本信息显示
    private TextView packageText;         // 包名显示
    private TextView installInfoText;     // 安装进度显示
    private TextView sysVersionText;      // 系统版本要求
    private TextView checkSizeText;       // 所需空间显示
    /**
     * Starts disabled and with no click listener; it gets a listener only from message 1 or from
     * the cancel path in stop, and its label carries the install state.
     */
    private BorderTextView reinstallButton;      // 安装按钮
    private ImageView sysVersionState;    // 系统版本检查状态图标
    private ImageView checkSizeState;     // 空间检查状态图标
    private TextView moreGameText;        // 更多游戏链接
    private TextView downloadBox;         // 应用中心链接

    private Context context;
    // 状态标志
    private boolean sysVersionOk = false;    // 系统版本是否满足
    /**
     * startInstall copies nothing unless both of these flags are true; recheckRequirements
     * recomputes spaceOk on every call.
     */
    private boolean spaceOk = false;         // 空间是否满足
    // 当前系统的 API 级别
    int sdkVersion = Build.VERSION.SDK_INT;
    // 安装状态标记：true表示安装文件尚未就绪，false表示已可安装
    private boolean installIdle = true;
    /**
     * Holds the last data pack percentage from message 2, so message 1 can show it when the game
     * file finishes first.
     */
    private long prepareProgress = 0;
    private boolean dataPackReady     = false;  // 数据包是否就绪
    private boolean gameFileReady     = false;  // 游戏文件是否就绪
    /**
     * startInstall resets all three flags; installLaunched keeps the two completion paths from
     * both opening the installer.
     */
    private boolean installLaunched   = false;  // 是否已启动安装

    private PermissionHelper permissionHelper; // 权限请求辅助

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = MainActivity.this;
        setContentView(R.layout.activity_main);
        // initViews runs the requirement checks and ends with the first permission request.
        initViews();
    }

    /**
     * Created as a field with no Looper argument, so it binds to the main thread that constructs
     * the activity, and views are touched only there. Message codes 0 and 1 are game file progress
     * and completion; codes 2 and 3 are data pack progress and completion.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // The workers box a long percent into msg.obj, so it must arrive as a Long or
                    // this cast fails.
                    Long currentPack = (Long)msg.obj;
                    installInfoText.setText("已安装" + currentPack + "%,请稍后...");
                    break;
                }
                case 1: {
                    gameFileReady = true;
                    installInfoText.setVisibility(View.GONE);
                    // From here on, pressing the button reruns recheckRequirements.
                    reinstallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recheckRequirements();
                        }
                    });
                    // Cases 1 and 3 run the same readiness check, so whichever copy ends last
                    // enables the button. If the game is not installed, the installer opens at
                    // once; otherwise the user is asked whether to reinstall.
                    if (dataPackReady) {
                        reinstallButton.setEnabled(true);
                        reinstallButton.setText("安装游戏");
                        // Setting installIdle to false tells onResume that the files are ready and
                        // the label may be refreshed.
                        installIdle = false;
                        String targetPackage = getResources().getString(R.string.app_pkg);
                        if (CommonUtil.isAppInstalled(context, targetPackage)) {
                            installInfoText.setText("您已安装该游戏，要重新安装吗");
                            installInfoText.setVisibility(View.VISIBLE);
                            reinstallButton.setText("重新安装");
                        } else {
                            // This guard blocks a second launch if both completion paths reach
                            // this point in one run.
                            if (!installLaunched) {
                                installLaunched = true;
                                startApkInstall();
                            }
                        }
                    } else {
                        // The data pack is still copying, so its latest value is shown, e.g. 40
                        // after a message 2 carrying 40.
                        reinstallButton.setText("准备数据包中..." + prepareProgress + "%");
                    }
                    break;
                }
                case 2: {
                    prepareProgress = (Long)msg.obj;
                    // While the game file is still copying, the button shows the installing label
                    // and the info line shows game progress. The data pack percentage therefore
                    // appears on the button only once the game file is done.
                    if (gameFileReady && !dataPackReady) {
                        reinstallButton.setText("准备数据包中..." + prepareProgress + "%");
                    }
                    break;
                }
                case 3: {
                    // 数据包已完成
                    dataPackReady = true;
                    if (gameFileReady) {
                        reinstallButton.setEnabled(true);
                        reinstallButton.setText("安装游戏");
                        installIdle = false;
                        String targetPackage = getResources().getString(R.string.app_pkg);
                        if (CommonUtil.isAppInstalled(context, targetPackage)) {
                            installInfoText.setText("您已安装该游戏，要重新安装吗");
                            installInfoText.setVisibility(View.VISIBLE);
                            reinstallButton.setText("重新安装");
                        } else {
                            if (!installLaunched) {
                                installLaunched = true;
                                startApkInstall();
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Since API 26, installing from unknown sources needs a per-app permission. That permission is
     * consulted only when both the target code resource and the device are at 26 or above;
     * otherwise the APK goes straight to installApk. The path is the apps directory that
     * GameDownloadThread copies into.
     */
    private void startApkInstall() {
        int targetCode = Integer.parseInt(getResources().getString(R.string.app_target_code));
        if (targetCode < 26 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CommonUtil.installApk(context, Environment.getExternalStorageDirectory() + "/Android/data/aiwu."+getResources().getString(R.string.app_pkg)+"/apps/25game.apk");
        } else {
            if (getPackageManager().canRequestPackageInstalls()) {
                CommonUtil.installApk(context, Environment.getExternalStorageDirectory() + "/Android/data/aiwu."+getResources().getString(R.string.app_pkg)+"/apps/25game.apk");
            } else {
                // Without the permission, the user is sent to the system settings screen, and the
                // result returns to onActivityResult under request code 1210.
                CommonUtil.showDialog(context, "权限提醒",
                        "安装应用需要授予未知来源应用安装权限，请去设置中开启权限", "去设置",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                startActivityForResult(intent, 1210);
                            }
                        }, "取消", null, true, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // This repeats the API checks from startApkInstall and installs only if the permission
            // is now granted. If it is still denied, control falls through to default and nothing
            // happens.
            case 1210: {
                int targetCode = Integer.parseInt(getResources().getString(R.string.app_target_code));
                if (targetCode < 26 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return;
                }

                if (getPackageManager().canRequestPackageInstalls()) {
                    CommonUtil.installApk(context, Environment.getExternalStorageDirectory() + "/Android/data/aiwu."+getResources().getString(R.string.app_pkg)+"/apps/25game.apk");
                    return;
                }
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper gets first claim on results; only requests it does not handle reach the
        // framework.
        if (permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 仅在完成状态时恢复UI
        if (!installIdle) {
            String targetPackage = getResources().getString(R.string.app_pkg);
            boolean installed = CommonUtil.isAppInstalled(context, targetPackage);
            installInfoText.setVisibility(View.GONE);
            if (installed) {
                reinstallButton.setText("重新安装");
            } else {
                reinstallButton.setText("安装游戏");
            }
        }
    }

    private void initViews() {
        versionText = findViewById(R.id.version);
        packageText = findViewById(R.id.packageSize);
        installInfoText = findViewById(R.id.installinfo);
        sysVersionText = findViewById(R.id.sysversion);
        checkSizeText = findViewById(R.id.checkSize);
        reinstallButton = findViewById(R.id.textReInstall);
        sysVersionState = findViewById(R.id.sysversion_state);
        checkSizeState = findViewById(R.id.checksize_state);
        moreGameText = findViewById(R.id.moregame);
        downloadBox = findViewById(R.id.downbox);

        // 初始显示
        reinstallButton.setEnabled(false);
        versionText.setText("版本：" + getResources().getString(R.string.app_version));
        packageText.setText("包名：" + getResources().getString(R.string.app_pkg));
        // The minimum API level resource is shown as a release name; a level outside 7 to 27
        // yields null, which concatenation prints as "null".
        sysVersionText.setText("系统" + getAndroidVersionName(getResources().getString(R.string.app_min_code)) + "以上");
        String size = getResources().getString(R.string.app_size);

        // app_size is treated as bytes: 157286400 divided by 1024 twice gives 150.0, shown as
        // 需要空间150.0M. A value of 0 or less leaves the layout's own text.
        float appSize = Long.parseLong(size);
        if (appSize > 0) {
            DecimalFormat df = new DecimalFormat("0.0");
            float totalMB = appSize/1024/1024;
            String format = df.format(totalMB);
            checkSizeText.setText("需要空间" + format + "M");
        }
        String minCode = getResources().getString(R.string.app_min_code);
        // 检查系统版本
        if (sdkVersion >= Integer.parseInt(minCode)) {
            sysVersionOk = true;
            sysVersionState.setBackgroundResource(R.drawable.success);
        } else {
            sysVersionState.setBackgroundResource(R.drawable.fail);
        }

        // Free space is compared directly with app_size, so getAvailableStorage must report in the
        // same unit.
        long availableStorage = CommonUtil.getAvailableStorage();
        long requiredSize = Long.parseLong(getResources().getString(R.string.app_size));
        if (availableStorage >= requiredSize) {
            spaceOk = true;
            checkSizeState.setBackgroundResource(R.drawable.success);
        } else {
            checkSizeState.setBackgroundResource(R.drawable.fail);
        }

        // “更多游戏”点击跳转
        moreGameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("https://m.store.example/"));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        });

        // “下载盒子”点击跳转
        downloadBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("https://m.store.example/Market.html"));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        });

        // The helper takes this activity both as host and as DirectoryLoader; initViews itself
        // only issues the request, and no copy starts until start() runs.
        permissionHelper = new PermissionHelper(this, this);
        permissionHelper.requestPermissions();
    }

    private void startInstall() {
        // The button stays disabled during the copy until both parts are done (messages 1 and 3)
        // or the cancel path in stop re-enables it.
        reinstallButton.setEnabled(false);
        if (sysVersionOk && spaceOk) {
            installInfoText.setVisibility(View.VISIBLE);
            // 复位标志
            dataPackReady   = false;
            gameFileReady   = false;
            installLaunched = false;
            installIdle     = true;
            // 启动拷贝线程
            new DataPrepareThread(this).start();
            new GameDownloadThread(this).start();
            reinstallButton.setText("正在安装...");
        } else {
            // This is reached when either check failed; the button stays disabled with this label.
            reinstallButton.setText("无法安装");
        }
    }

    /**
     * Reruns the version and space checks, then asks for permissions again; a new copy begins only
     * through the start callback, not from here.
     */
    private void recheckRequirements() {
        String minCode = getResources().getString(R.string.app_min_code);
        if (sdkVersion >= Integer.parseInt(minCode)) {
            sysVersionOk = true;
            sysVersionState.setBackgroundResource(R.drawable.success);
        } else {
            sysVersionState.setBackgroundResource(R.drawable.fail);
        }

        long availableStorage = CommonUtil.getAvailableStorage();
        long requiredSize = Long.parseLong(getResources().getString(R.string.app_size));
        if (availableStorage >= requiredSize) {
            spaceOk = true;
            checkSizeState.setBackgroundResource(R.drawable.success);
        } else {
            // Clearing spaceOk means a drop in free space blocks the next startInstall.
            spaceOk = false;
            checkSizeState.setBackgroundResource(R.drawable.fail);
        }

        // 检查读取写入设备权限
        if (permissionHelper !=null) {
            permissionHelper.requestPermissions();
        }
    }

    /**
     * Maps an API level string to its Android release name for levels 7 to 27; it returns null for
     * empty input or any other level.
     */
    private String getAndroidVersionName(String currentVersion) {
        String versionName = null;
        if (!CommonUtil.isEmpty(currentVersion)) {
            switch (currentVersion) {
                case "7":
                    versionName = "2.1";
                    break;
                case "8":
                    versionName = "2.2";
                    break;
                case "9":
                    versionName = "2.3";
                    break;
                case "10":
                    versionName = "2.3.3";
                    break;
                case "11":
                    versionName = "3.0";
                    break;
                case "12":
                    versionName = "3.1";
                    break;
                case "13":
                    versionName = "3.2";
                    break;
                case "14":
                    versionName = "4.0";
                    break;
                case "15":
                    versionName = "4.0.3";
                    break;
                case "16":
                    versionName = "4.1";
                    break;
                case "17":
                    versionName = "4.2";
                    break;
                case "18":
                    versionName = "4.3";
                    break;
                case "19":
                    versionName = "4.4";
                    break;
                case "20":
                    versionName = "4.4W";
                    break;
                case "21":
                    versionName = "5.0";
                    break;
                case "22":
                    versionName = "5.1";
                    break;
                case "23":
                    versionName = "6.0";
                    break;
                case "24":
                    versionName = "7.0";
                    break;
                case "25":
                    versionName = "7.1.1";
                    break;
                case "26":
                    versionName = "8.0";
                    break;
                case "27":
                    versionName = "8.1";
                    break;
            }
        }
        return versionName;
    }

    // 需要检测的权限名称
    @Override
    public String[] getPermissions() {
        // Both copies write under external storage, hence the read and write permissions.
        return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    public void start() {
        // This is the only path into startInstall.
        startInstall();
    }

    @Override
    public void stop() {
        // Allow asks for the permissions again. Cancel re-enables the button with the install
        // label and makes each press ask for the permissions again.
        CommonUtil.showDialog(context, "权限提醒",
                "安装应用需要读写文件权限，请点击允许来继续安装操作", "允许",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionHelper !=null) {
                            permissionHelper.requestPermissions();
                        }
                    }
                }, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (reinstallButton != null) {
                            reinstallButton.setText("安装游戏");
                            reinstallButton.setEnabled(true);
                            reinstallButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (permissionHelper !=null) {
                                        permissionHelper.requestPermissions();
                                    }
                                }
                            });
                        }
                    }
                }, true, true);
    }

    @Override
    public int getRequestCode() {
        // This request code goes with the permission request and is kept apart from 1210, which is
        // used for the settings screen.
        return 1200;
    }

    // -----------------------------
    // 准备数据包：将 Android 目录拷贝到外部存储根目录
    // -----------------------------
    class DataPrepareThread extends Thread {
        private Context context;
        DataPrepareThread(Context context) {
            this.context = context;
        }
        @Override
        public void run() {
            // Copies the Android asset directory into the external storage root; progress goes out
            // as message 2 and completion as message 3.
            String androidDir = "Android";
            CommonUtil.copyAssets(
                    context,
                    androidDir,
                    Environment.getExternalStorageDirectory() + "",
                    true,
                    new LoadListener() {
                        @Override
                        public void onProgress(long percent) {
                            // A fresh Message is built per update; percent is autoboxed to Long,
                            // the type the handler casts to.
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = percent;
                            messageHandler.sendMessage(msg);
                        }
                        @Override
                        public void onLoaded() {
                            messageHandler.sendEmptyMessage(3);
                        }
                    }
            );
        }
    }

    // -----------------------------
    // 游戏文件：将 25game 拷贝到应用的 apps 目录
    // -----------------------------
    class GameDownloadThread extends Thread {
        private Context context;
        GameDownloadThread(Context context) {
            this.context = context;
        }
        @Override
        public void run() {
            String srcPath    = "25game";
            // This is the directory startApkInstall installs from. The resources come from the
            // enclosing activity, which this non-static inner class can reach.
            String localSDir  = Environment.getExternalStorageDirectory()
                    + "/Android/data/"
                    + "aiwu."
                    + getResources().getString(R.string.app_pkg)
                    + "/apps";
            CommonUtil.copyAssets(
                    context,
                    srcPath,
                    localSDir,
                    false,
                    new LoadListener() {
                        @Override
                        public void onProgress(long percent) {
                            Message msg = new Message();
                            // Game file progress uses message 0 for the info line, and completion
                            // uses message 1.
                            msg.what = 0;
                            msg.obj = percent;
                            messageHandler.sendMessage(msg);
                        }
                        @Override
                        public void onLoaded() {
                            messageHandler.sendEmptyMessage(1);
                        }
                    }
            );
        }
    }
}
