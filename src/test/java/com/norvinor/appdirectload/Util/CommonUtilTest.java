/*
 * Tests CommonUtil's dialog, asset copying and install guard against a plain Activity. The dialog
 * tests read the most recently shown dialog, and the copy test sees each step through a
 * LoadListener that logs its calls.
 */
package com.norvinor.appdirectload.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aiwu.com.gamegarden.tw.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norvinor.appdirectload.callback.LoadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Both buttons log into the same list, so a test can see which listener ran, or that none did.
     * The true before keyCancelDialog is passed as it stands.
     */
    private Dialog show(String checkText, String cancelText, List<String> clicks, boolean keyCancelDialog) {
        CommonUtil.showDialog(activity, "标题", "内容", checkText, (dialog, which) -> clicks.add("check"),
                cancelText, (dialog, which) -> clicks.add("cancel"), true, keyCancelDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static void pressBack(Dialog dialog) {
        // A down and up pair, as a real back press sends.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void dialogShowsItsTextsAndAButtonRunsItsListenerThenCloses() {
        List<String> clicks = new ArrayList<>();
        // An empty cancel text hides the cancel button, as the GONE check below shows.
        Dialog dialog = show("确定", "", clicks, true);

        assertEquals("标题", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("内容", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        TextView check = dialog.findViewById(R.id.btn_check);
        assertEquals("确定", check.getText().toString());
        check.performClick();
        assertEquals(List.of("check"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheDialogOnlyWhenKeyCancelDialogIsSet() {
        List<String> clicks = new ArrayList<>();
        // With keyCancelDialog false, back leaves the dialog open.
        Dialog kept = show("确定", "取消", clicks, false);
        pressBack(kept);
        assertTrue(kept.isShowing());

        Dialog closed = show("确定", "取消", clicks, true);
        pressBack(closed);
        assertFalse(closed.isShowing());
        // Closing with back runs neither button listener.
        assertTrue(clicks.isEmpty());
    }

    @Test
    public void copyKeepsACopyOfTheSameLengthAndRewritesOneOfAnotherLength() throws Exception {
        File dir = Files.createTempDirectory("apps").toFile();
        // The copy of asset "25game" is expected at dir/25game.apk.
        File copy = new File(dir, "25game.apk");
        byte[] asset;
        try (InputStream in = activity.getAssets().open("25game")) {
            asset = in.readAllBytes();
        }
        List<String> calls = new ArrayList<>();
        LoadListener listener = new LoadListener() {
            public void onProgress(long progress) {
                calls.add("progress " + progress);
            }
            public void onLoaded() {
                calls.add("loaded");
            }
        };

        // A file of the asset's length but all zeros is left as it is. Length alone decides, and
        // only onLoaded is reported.
        byte[] sameLength = new byte[asset.length];
        Files.write(copy.toPath(), sameLength);
        CommonUtil.copyAssets(activity, "25game", dir.getPath(), false, listener);
        assertArrayEquals(sameLength, Files.readAllBytes(copy.toPath()));
        assertEquals(List.of("loaded"), calls);

        // A 3-byte file differs in length, so the asset is written again. Progress comes first and
        // "loaded" last.
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        calls.clear();
        CommonUtil.copyAssets(activity, "25game", dir.getPath(), false, listener);
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        assertTrue(calls.get(0).startsWith("progress "));
        assertEquals("loaded", calls.get(calls.size() - 1));

        // A folder's files go into its mirror under the external root, each with ".apk" appended.
        CommonUtil.copyAssets(activity, "Android", dir.getPath(), false, listener);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/placeholder.dat.apk").isFile());
    }

    @Test
    public void installRefusesAMissingOrEmptyFile() throws Exception {
        // createTempFile makes an empty file, so both cases cover a file that is empty and one
        // that does not exist.
        File empty = File.createTempFile("25game", ".apk");
        assertFalse(CommonUtil.installApk(activity, empty.getPath()));
        assertFalse(CommonUtil.installApk(activity, empty.getPath() + ".missing"));
        // Neither refusal starts any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
