/*
 * Checks that TransitApplication's putPref/getPref pair round-trips a value and that getContext
 * returns the running application.
 */
package com.landetia.bus.rtctracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitApplicationTest {

    @Test
    public void putPrefStoresWhatGetPrefReads() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so AREA starts unset and reads as null.
        assertNull(TransitApplication.getPref(TransitApplication.AREA, context));

        TransitApplication.putPref(TransitApplication.AREA, "reno", context);
        assertEquals("reno", TransitApplication.getPref(TransitApplication.AREA, context));
    }

    @Test
    public void getContextGivesTheRunningApplication() {
        // Same instance, not merely an equal one.
        assertSame(RuntimeEnvironment.getApplication(), TransitApplication.getContext());
    }
}
