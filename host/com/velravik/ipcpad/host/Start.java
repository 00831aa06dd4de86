/*
 * Hosts the app in Robolectric as a console program. main puts the optional seed argument in a
 * static field before JUnitCore runs start, since start takes no arguments. start launches the
 * platform server on a free port and points ipcpad.platform at it unless that is already set. It
 * then follows the chain of activities. Each one is built from its intent, set up, given one
 * second of main looper time and printed as a view tree. The activity it started gives the next
 * intent, and the loop ends when an activity starts nothing.
 */
package com.velravik.ipcpad.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velravik.platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host program: starts the app under Robolectric as Android would start it on a tablet in
 * landscape (App.onCreate first, then the launcher activity of the manifest, then each activity it
 * starts), with the platform server stand-in of stubs/ on loopback, prints what each screen shows
 * and exits. Arguments: [platform seed file]; -Dipcpad.cameras points the camera stand-in at a data file. Not a test: JUnit is only how Robolectric is hosted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class Start {
    static String seed;

    public static void main(String[] args) {
        // An empty argument counts as no seed.
        seed = args.length > 0 && !args[0].isEmpty() ? args[0] : null;
        // An empty -Dipcpad.cameras is cleared, so only a non-empty value names a camera data
        // file.
        if ("".equals(System.getProperty("ipcpad.cameras"))) {
            System.clearProperty("ipcpad.cameras");
        }
        int failures = 0;
        for (Failure failure : new JUnitCore().run(Request.method(Start.class, "start")).getFailures()) {
            System.err.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; getPort returns the one it chose.
        PlatformServer server = PlatformServer.start(0, seed);
        // A preset ipcpad.platform wins and the app talks to that address, though the local server
        // is still started.
        if (System.getProperty("ipcpad.platform") == null) {
            System.setProperty("ipcpad.platform", "127.0.0.1:" + server.getPort());
        }
        System.out.println("platform stand-in on 127.0.0.1:" + server.getPort());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            // Loads the class named by the intent's component. setup drives the activity through
            // creation until it is resumed and visible, as a launch would.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Advances the main looper clock by one second and runs what was posted in that time,
            // so delayed UI updates show in the print.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "");
            // Null once the activity started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
    }

    /**
     * Prints one line per visible view, indented two spaces per level. A view that is not visible
     * is skipped along with all its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Names only ids whose top byte is 0x7f, the package id Android gives the app's own
        // resources. Ids made at runtime and framework ids are left unnamed.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
