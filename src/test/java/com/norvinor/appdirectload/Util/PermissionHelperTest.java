/*
 * Tests how PermissionHelper routes permission results to its DirectoryLoader. A fake loader logs
 * start and stop into calls. Each result is fed in directly, and the test checks the return value,
 * which tells whether the helper handled the request code, and which loader call followed.
 */
package com.norvinor.appdirectload.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.norvinor.appdirectload.loader.DirectoryLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * The fake loader claims request code 1200 and asks for no permissions. Only start and stop
     * leave a trace.
     */
    private final PermissionHelper helper = new PermissionHelper(Robolectric.buildActivity(Activity.class).setup().get(), new DirectoryLoader() {
        public void start() {
            calls.add("start");
        }
        public int getRequestCode() {
            return 1200;
        }
        public String[] getPermissions() {
            return new String[0];
        }
        public void stop() {
            calls.add("stop");
        }
    });

    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    @Test
    public void takesItsOwnCodesAndPassesOthersOn() {
        // 1200 and 1210 are both handled, and with every result granted each one calls start.
        assertTrue(helper.onRequestPermissionsResult(1200, new String[] {"a"}, new int[] {G}));
        assertTrue(helper.onRequestPermissionsResult(1210, new String[] {"a"}, new int[] {G}));
        // Any other code returns false and calls nothing, so calls holds exactly two starts.
        assertFalse(helper.onRequestPermissionsResult(7, new String[] {"a"}, new int[] {G}));
        assertEquals(List.of("start", "start"), calls);
    }

    @Test
    public void oneDenialStops() {
        // One denial among two answers is enough to call stop, and start is not called.
        helper.onRequestPermissionsResult(1200, new String[] {"a", "b"}, new int[] {G, D});
        assertEquals(List.of("stop"), calls);
    }
}
