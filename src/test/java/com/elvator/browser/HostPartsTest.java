/*
 * Robolectric tests of three host components. The first checks that BrowserActivity starts
 * UnkillService as a foreground service and that the service stops itself once the activity is
 * destroyed. The second checks that WebReaderActivity, on one device model, opens EmptyActivity
 * over itself when the phone rings, and that this screen finishes when the call goes idle. The
 * third checks that LocalJsProvider maps names under its authority to files in the app's webjs
 * directory and refuses other names.
 */
package com.elvator.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** Host parts: the keep-alive service, the blank screen during calls, the page-script provider. */
@RunWith(RobolectricTestRunner.class)
public class HostPartsTest {
    @Test
    public void browserStartsAndStopsUnkillService() {
        // setup() runs create, start and resume, so the service the activity starts during them is
        // already recorded on the shadow.
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class).setup();
        Intent started = shadowOf(c.get()).getNextStartedService();
        assertEquals(UnkillService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the activity sent, so it gets the same extras
        // and component.
        UnkillService service = Robolectric.buildService(UnkillService.class, started).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotEquals("the notification has no icon of its own: the app's stands in", 0, service.getApplicationInfo().icon);
        // The static accessor must return the instance that onCreate just made, not a fresh one.
        assertSame(service, UnkillService.getInstance());
        // Tearing the activity down is what makes the service call stopSelf, which the next
        // assertion reads from the shadow.
        c.pause().stop().destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ringingOnThatModelCoversTheReader() {
        // These Build values are set before the reader is built, so whatever the reader reads from
        // Build during creation sees this model.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setModel("SCL-TL00H");
        ShadowBuild.setProduct("SCL-TL00H"); // Robolectric resets ShadowBuild after each test
        WebReaderActivity reader = Robolectric.buildActivity(WebReaderActivity.class).setup().get();
        TelephonyManager tm = reader.getSystemService(TelephonyManager.class);
        // Changing the shadow's call state notifies the listeners already registered, so the
        // reader must have registered its listener during setup().
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Intent cover = shadowOf(reader).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), cover.getComponent().getClassName());
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class, cover).setup().get();
        // Going idle has to reach EmptyActivity's own listener, because that screen is the one
        // that finishes.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void providerServesWebjsFilesOnly() throws Exception {
        // The provider is registered under the same authority the content URIs below use.
        Robolectric.setupContentProvider(LocalJsProvider.class, "com.elvator.browser.jsloader");
        Application app = RuntimeEnvironment.getApplication();
        String base = "content://com.elvator.browser.jsloader/";
        try {
            // No such file exists in the test sandbox, so a name the provider accepts fails with
            // FileNotFoundException. The message names the path the provider resolved, which shows
            // that a name maps to files/webjs/<name>.
            app.getContentResolver().openFileDescriptor(Uri.parse(base + "ideal-all.js"), "r");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/data/data/com.elvator.browser/files/webjs/ideal-all.js"));
        }
        // Refused names give openFile's null back. SDK 35 merges a path's "//" before the
        // provider sees it, so that one comes in the query, which the name keeps.
        assertNull(app.getContentResolver().openFileDescriptor(Uri.parse(base + "../cache/x.js"), "r"));
        assertNull(app.getContentResolver().openFileDescriptor(Uri.parse(base + "x.js?u=//a"), "r"));
    }
}
