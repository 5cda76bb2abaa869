/*
 * Tests AntiManager against AntiService, a local HTTP server, checking three things: reports go on
 * until the service answers that the limit is reached; a non-cancelable dialog then shows the
 * service's page in a WebView and reporting stops; and a late reply or a failed reply changes
 * nothing. The tests idle the main looper by hand so that posted work runs before each check.
 */
package com.ralrotia.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import cn.uc.paysdk.Host;

import host.AntiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AntiManagerTest {
    @Test
    public void reportsUntilLimitThenShowsPageAndStops() throws Exception {
        Host.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a limit of 1 second, a report with online_time 0 gets needStop and show false, and
        // one with 1 or more gets both true.
        AntiService service = new AntiService(1);
        AntiManager manager = new AntiManager(activity);
        manager.startReport(service.reportUrl(), 200);
        // This is checked early, before any reported time can reach the limit, so no dialog may
        // exist yet.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // Polls for up to 5 seconds, idling the looper every 100 ms so that a reply posted to the
        // main thread can show the dialog.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        // The page is expected as the last URL loaded by the first child of the dialog's content
        // view.
        assertEquals(service.pageUrl(), shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
        int reports = service.reports;
        // At least two reports are needed: one under the 1-second limit, then one that reaches it.
        assertTrue(reports >= 2);
        // After 500 ms the count must be unchanged, proving that reporting stopped once the page
        // appeared.
        Thread.sleep(500);
        assertEquals(reports, service.reports);
        // A reply that arrives after the stop is dropped.
        int shown = ShadowDialog.getShownDialogs().size();
        // This mimics the service's success reply with show true, which would add a dialog if the
        // manager still acted on replies.
        new AntiReportCallback(manager).onRequestSuccess(
                "{\"state\":1,\"data\":{\"show\":true,\"url\":\"" + service.pageUrl() + "\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        service.stop();
    }

    @Test
    public void failedStateChangesNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AntiManager manager = new AntiManager(activity);
        // The flag is set directly because no report runs; a state 0 reply, as the service sends
        // without online_time, must leave it true.
        manager.isReporting = true;
        new AntiReportCallback(manager).onRequestSuccess("{\"state\":0,\"msg\":\"online_time is missing\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isReporting);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
