package cn.uc.paysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.ralrotia.auth.AntiManager;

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
        AntiService service = new AntiService(1);
        AntiManager manager = new AntiManager(activity);
        manager.startReport(service.reportUrl(), 200);
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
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
        assertEquals(service.pageUrl(), shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
        int reports = service.reports;
        assertTrue(reports >= 2);
        Thread.sleep(500);
        assertEquals(reports, service.reports);
        service.stop();
    }
}
