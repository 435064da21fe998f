/*
 * Drives MainActivity under Robolectric through its whole install flow. The steps are launch,
 * answering the storage permission request, letting the copy threads finish, and then checking
 * texts, icons, dialogs, started intents and copied files. The order matters: answer reads the
 * permission request the activity queued, and finishCopies must run before any check on copied
 * files or on texts the threads post. Dialogs are found through the global latest-dialog record.
 * Started intents are consumed one at a time, so each getNextStartedActivity call sees what is
 * left after earlier calls.
 */
package com.norvinor.appdirectload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aiwu.com.gamegarden.tw.R;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinor.appdirectload.View.TrapezoidView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept in the order the activity requests them, since
     * storagePermissionIsAskedAndADenialOffersToAskAgain compares the arrays directly.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Package name of the game. It also appears in the provider authority (GAME + ".provider") and
     * in the copy path built by gameCopy.
     */
    static final String GAME = "com.gamegarden.tw";

    /**
     * Kept so a test can pause and resume the same activity after launch.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Joins any copy thread still running, so one test's threads cannot write files or post
        // messages into the next test.
        finishCopies();
    }

    /** The device has 1 GiB free; Robolectric reports none by default. */
    private static void giveFreeStorage() {
        // 1<<18 available blocks. The activity asks for 100.0M, so this passes the size check,
        // while Robolectric's default of zero fails it.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
    }

    /**
     * Pass false to leave free storage at zero and make the space check fail.
     */
    private MainActivity launch(boolean freeStorage) {
        if (freeStorage) {
            giveFreeStorage();
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        return controller.setup().get();
    }

    /** The user answers the storage permission request that MainActivity started last. */
    private static void answer(Activity activity, int result) {
        // Robolectric records a permission request as a started activity, so this consumes it from
        // the queue. The assert fails if some other intent was started first.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted in the shadow before the result arrives, so permission checks made inside
            // the callback already see it.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result, result});
        // Sends the result back as if from the system permission screen. This reaches the
        // activity's permission result handling.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    private static void grant(Activity activity) {
        answer(activity, PackageManager.PERMISSION_GRANTED);
    }

    /** Waits for the copy threads, then runs what they posted to the main thread. */
    private static void finishCopies() throws InterruptedException {
        // Only threads that are still alive are listed, so threads that already finished are
        // simply skipped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MainActivity.DataPrepareThread || thread instanceof MainActivity.GameDownloadThread) {
                thread.join();
            }
        }
        // Join first, then idle: the threads post their results to the main looper, and those
        // messages only run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // Gives the resource id the background was created from, so it can be compared with
        // R.drawable.success or R.drawable.fail.
        return shadowOf(((ImageView) activity.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    private static byte[] asset(Activity activity, String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static File gameCopy() {
        // Where the activity writes the game APK: external storage, then
        // Android/data/aiwu.com.gamegarden.tw/apps/25game.apk.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/aiwu." + GAME + "/apps/25game.apk");
    }

    /**
     * Only texts set after this call are captured, so it must be registered before the change that
     * matters is triggered.
     */
    private static List<String> record(Activity activity, int id) {
        final List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static Dialog latestDialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking the title guards against picking up a different dialog shown earlier or later.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog;
    }

    private static void click(Dialog dialog, int id, String label) {
        TextView button = dialog.findViewById(id);
        // The label is checked before clicking, so a wrong button fails here rather than silently
        // running another action.
        assertEquals(label, button.getText().toString());
        button.performClick();
    }

    @Test
    public void mainScreenShowsTheGameAndItsNeeds() {
        MainActivity activity = launch(true);

        assertEquals("版本：1.0", text(activity, R.id.version));
        assertEquals("包名：" + GAME, text(activity, R.id.packageSize));
        assertTrue(activity.findViewById(R.id.version).getParent() instanceof TrapezoidView);
        assertEquals("系统5.0以上", text(activity, R.id.sysversion));
        assertEquals(R.drawable.success, icon(activity, R.id.sysversion_state));
        // 1 GiB free exceeds the 100.0M needed, hence the success icon below.
        assertEquals("需要空间100.0M", text(activity, R.id.checkSize));
        assertEquals(R.drawable.success, icon(activity, R.id.checksize_state));
        // Disabled because the permission request has not been answered yet.
        assertFalse(activity.findViewById(R.id.textReInstall).isEnabled());
        assertEquals("更多游戏", text(activity, R.id.moregame));
        assertEquals("下载盒子", text(activity, R.id.downbox));
    }

    @Test
    public void storagePermissionIsAskedAndADenialOffersToAskAgain() {
        MainActivity activity = launch(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1200 is the storage request code. PermissionHelperTest shows the helper also takes 1210.
        assertEquals(1200, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        answer(activity, PackageManager.PERMISSION_DENIED);
        // After the first denial, "允许" in the reminder dialog sends a new request, which the next
        // answer call consumes.
        click(latestDialog("权限提醒"), R.id.btn_check, "允许");
        answer(activity, PackageManager.PERMISSION_DENIED);
        Dialog dialog = latestDialog("权限提醒");
        // After the second denial, cancelling closes the dialog and leaves an enabled install
        // button, so the user can try again later.
        click(dialog, R.id.btn_cancel, "取消");
        assertFalse(dialog.isShowing());
        TextView button = activity.findViewById(R.id.textReInstall);
        assertEquals("安装游戏", button.getText().toString());
        assertTrue(button.isEnabled());

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // With the permission now granted, a click starts the install, and the label changes at
        // once.
        button.performClick();
        assertEquals("正在安装...", button.getText().toString());
    }

    @Test
    public void unmetRequirementsShowFailAndRefuseTheInstall() {
        MainActivity noSpace = launch(false);
        assertEquals(R.drawable.fail, icon(noSpace, R.id.checksize_state));
        grant(noSpace);
        // Once the grant arrives, the unmet space check turns the button to "无法安装".
        assertEquals("无法安装", text(noSpace, R.id.textReInstall));

        giveFreeStorage();
        ActivityController<MainActivity> oldSystem = Robolectric.buildActivity(MainActivity.class);
        // Set on the instance before setup, so onCreate already sees version 20. That is below 21,
        // the API level of Android 5.0, so the system check fails.
        oldSystem.get().sdkVersion = 20;
        MainActivity activity = oldSystem.setup().get();
        assertEquals(R.drawable.fail, icon(activity, R.id.sysversion_state));
        assertEquals(R.drawable.success, icon(activity, R.id.checksize_state));
        // The permission is granted already, so the install is tried at once.
        assertEquals("无法安装", text(activity, R.id.textReInstall));
    }

    @Test
    public void dataPackIsCopiedUnderTheStorageRoot() throws Exception {
        MainActivity activity = launch(true);
        grant(activity);
        finishCopies();

        // The data pack lands at the same relative path as its asset, under the external storage
        // root.
        File copy = new File(Environment.getExternalStorageDirectory(), "Android/placeholder.dat");
        assertArrayEquals(asset(activity, "Android/placeholder.dat"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void buttonShowsThePackProgressOnceTheGameFileIsReady() throws Exception {
        MainActivity activity = launch(true);
        // The handler is private, so reflection is used to post the copy threads' messages by hand
        // in a chosen order. What 2 carries the pack percentage as a Long, and what 1 marks the
        // game file as ready.
        Field field = MainActivity.class.getDeclaredField("messageHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        // The copy threads' messages, in the order where the game file is ready first.
        handler.obtainMessage(2, 30L).sendToTarget();
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The 30% that arrived before message 1 is what the button shows once message 1 has been
        // handled.
        assertEquals("准备数据包中...30%", text(activity, R.id.textReInstall));
        // Once the game file is ready, each later progress message updates the button directly.
        handler.obtainMessage(2, 60L).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("准备数据包中...60%", text(activity, R.id.textReInstall));
    }

    @Test
    public void gameFileIsCopiedWithProgress() throws Exception {
        MainActivity activity = launch(true);
        // Registered before grant, because granting starts the copy whose progress texts are being
        // recorded.
        List<String> infos = record(activity, R.id.installinfo);
        grant(activity);
        finishCopies();

        assertArrayEquals(asset(activity, "25game"), Files.readAllBytes(gameCopy().toPath()));
        // Accepts any percentage from 1 to 99 in the progress text. The recorded list is the
        // failure message, to show what was seen.
        assertTrue(infos.toString(), infos.stream().anyMatch(s -> s.matches("已安装[1-9]\\d?%,请稍后...")));
    }

    @Test
    public void readyFilesStartTheSystemInstallerThroughTheProvider() throws Exception {
        MainActivity activity = launch(true);
        // Allows installs from unknown sources, so the installer starts with no settings detour.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        grant(activity);
        finishCopies();

        TextView button = activity.findViewById(R.id.textReInstall);
        assertTrue(button.isEnabled());
        assertEquals("安装游戏", button.getText().toString());
        // The permission request was already consumed by grant, so the next started intent is the
        // installer's.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(GAME + ".provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes through FileProvider.openFile. This shows that
        // the URI path leads back to the copied APK.
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(asset(activity, "25game"), in.readAllBytes());
        }
    }

    @Test
    public void withoutUnknownSourcesTheSettingsAreOpenedThenTheInstallerStarts() throws Exception {
        MainActivity activity = launch(true);
        grant(activity);
        finishCopies();
        // Robolectric's default denies installs from unknown sources, so nothing starts. A
        // reminder dialog is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(latestDialog("权限提醒"), R.id.btn_check, "去设置");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // 1210 is the settings request code. The result below arrives with it and triggers a new
        // install attempt.
        assertEquals(1210, settings.requestCode);

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anInstalledGameIsOfferedAReinstall() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        MainActivity activity = launch(true);
        // Installed after launch but before grant, so the installed state is found once the
        // permission arrives.
        shadowOf(activity.getPackageManager()).installPackage(game);
        grant(activity);
        finishCopies();

        assertEquals("重新安装", text(activity, R.id.textReInstall));
        assertEquals("您已安装该游戏，要重新安装吗", text(activity, R.id.installinfo));
        // For an installed game, nothing starts on its own. The user has to choose to reinstall.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.textReInstall).performClick();
        assertEquals("正在安装...", text(activity, R.id.textReInstall));
        // The reinstall copy runs again; after it finishes, the label goes back to "重新安装".
        finishCopies();
        assertEquals("重新安装", text(activity, R.id.textReInstall));

        shadowOf(activity.getPackageManager()).removePackage(GAME);
        // Pausing and resuming re-reads the installed state, so removing the package turns the
        // button back to "安装游戏".
        controller.pause().resume();
        assertEquals("安装游戏", text(activity, R.id.textReInstall));
    }

    @Test
    public void linksOpenTheStore() {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.moregame).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // Each link opens its store page with ACTION_VIEW. The two clicks are checked in order
        // against the intent queue.
        assertEquals("https://m.store.example/", more.getDataString());
        activity.findViewById(R.id.downbox).performClick();
        assertEquals("https://m.store.example/Market.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
