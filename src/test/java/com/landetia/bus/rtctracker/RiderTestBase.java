/*
 * Gives each rider test a fresh FeedServer, started before the test and stopped after it. It also
 * provides helpers that open screens under Robolectric, pump the main looper until background feed
 * results land, and read or tap list rows. Tests chain open and tapRow, so each screen is built
 * from the exact intent the previous one started.
 */
package com.landetia.bus.rtctracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import feedstandin.FeedServer;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against the feed stand-in, with its clock fixed at NOW, and drives screens as a rider does. */
@RunWith(RobolectricTestRunner.class)
public abstract class RiderTestBase {
    /**
     * Half a minute past a whole minute: every predicted arrival falls on a whole minute, so its
     * seconds end in 30 and the minutes round down, as 570 s gives 9.
     */
    static final Instant NOW = Instant.parse("2026-12-16T10:07:30Z");

    private FeedServer feed;

    @Before
    public void startFeed() throws Exception {
        feed = FeedServer.start(Clock.fixed(NOW, ZoneOffset.UTC));
    }

    @After
    public void stopFeed() {
        feed.stop();
    }

    /** Lets the main looper run the feed tasks' results until done holds (at most 10 s). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. The sleep lets the background task finish, and
        // idle runs what it posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the screen that the intent names, as the system does, and waits for its list when it has one. */
    static <T extends Activity> T open(Class<T> screen, Intent intent, int listId) throws InterruptedException {
        // Fails unless the intent targets exactly this screen; a null intent, when no tap started
        // an activity, throws here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so onCreate's background
        // task is already running when it returns.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        if (listId != 0) {
            ListView list = activity.findViewById(listId);
            waitUntil(() -> list.getAdapter() != null);
        }
        return activity;
    }

    static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** A prediction as the screens show it, for an arrival at utcTime on NOW's day. */
    static String prediction(String utcTime, int minutes) {
        // Formatted in the JVM's default time zone, so "10:17" with 9 gives "10:17 AM - 9 minutes"
        // when that zone is UTC.
        Date arrival = Date.from(Instant.parse("2026-12-16T" + utcTime + ":00Z"));
        return new SimpleDateFormat("hh:mm a").format(arrival) + " - " + minutes + " minutes";
    }

    /** Taps the list's row at position and returns the intent that the tap started. */
    static Intent tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }
}
