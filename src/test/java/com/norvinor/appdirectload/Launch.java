/*
 * Runs MainActivity once under Robolectric and prints what a user would see. It first registers
 * free storage, then sets up the activity and drains the main looper. It then walks the view tree
 * printing text, and ends with the permissions the activity last asked for.
 */
package com.norvinor.appdirectload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

/**
 * The start: does the host's part (free storage on the device), launches MainActivity and prints
 * what its screen shows. Not a test; run it with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        // Registers 1<<20 total blocks, with 1<<18 free and 1<<18 available, under the data
        // directory. This is the figure the tests treat as 1 GiB free, enough for the activity's
        // storage check to pass.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the messages posted to the main thread during setup, so the printed screen reflects
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        System.out.println("permission request: " + Arrays.toString(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    /**
     * Visits views depth first and prints each visible TextView that has text. Only the view's own
     * visibility is checked, so children of a hidden ViewGroup are still visited.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
