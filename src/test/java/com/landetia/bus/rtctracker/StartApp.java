/*
 * main runs this class through JUnitCore, since a runner is what sets up Robolectric's Android
 * environment. The test launches whatever activity the manifest marks as launcher rather than
 * naming one.
 */
package com.landetia.bus.rtctracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import feedstandin.FeedServer;

import java.time.Clock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does (README): the feed stand-in, the proxy setting that points the
 * feed's host at it, and the manifest's launcher activity under Robolectric; then prints what the
 * screen shows once the route list has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit status 0 only when the single test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The system clock, unlike the tests' fixed one.
        FeedServer feed = FeedServer.start(Clock.systemDefaultZone());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Resolved from the manifest, so changing the launcher activity changes what runs
            // here.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            ListView rows = activity.findViewById(R.id.listRoutesAll);
            // Same 10 s polling as RiderTestBase.waitUntil, but a timeout is not an error: the
            // loop ends and whatever is shown gets printed.
            for (int wait = 0; rows.getAdapter() == null && wait < 500; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(activity.getTitle());
            System.out.println(((TextView) activity.findViewById(R.id.tvListRoutesTitle)).getText());
            // Prints no rows when the adapter never arrived.
            for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
                System.out.println("  " + rows.getAdapter().getItem(i));
            }
        } finally {
            // Stops the server and clears the proxy properties even when the launch fails.
            feed.stop();
        }
    }
}
