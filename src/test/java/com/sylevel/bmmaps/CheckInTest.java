/*
 * Drives MainActivity against HTTP servers to check the start-up check-in and the licence key
 * dialog. A check-in answer can show a notice in the "ServerCheckIn" dialog fragment, record the
 * highest message number, close the app, or store a new offline list address. The tests find
 * dialogs by fragment tag and wait on background requests through TestApp.waitUntil.
 */
package com.sylevel.bmmaps;

import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sylevel.bmmaps.licensing.LicenseKeyDialog;
import com.sylevel.bmmaps.stubserver.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /**
     * Runs once before any test in the class, so every test shares the server TestApp starts.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        TestApp.startServer();
    }

    @Test
    public void newServerMessageIsShownOnce() throws InterruptedException {
        MainActivity activity = TestApp.launch();
        TestApp.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("ServerCheckIn") != null);
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ServerCheckIn")).getView();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_msgok_text)).getText().toString().startsWith("Server notice"));
        // Showing the notice stores the highest message number it carried, 2 here.
        assertEquals(2, AppSettings.getTsqHighMsgNum(activity));

        dialog.findViewById(R.id.helpdialog_ok).performClick();
        TestApp.idle();
        // OK on an ordinary notice leaves the app running, unlike the upgrade notice below.
        assertFalse(activity.isFinishing());

        // The next start asks again, with the number seen, and gets nothing new.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets 500 ms of the check-in run before checking that no dialog appeared.
        TestApp.runFor(500);
        assertNull(again.getFragmentManager().findFragmentByTag("ServerCheckIn"));
    }

    @Test
    public void appBelowTheLowestServedVersionShowsTheNoticeAndExits() throws IOException {
        // Builds a data folder that copies the default stations and messages and adds an
        // upgrade.txt, so only this test's server sends the upgrade notice.
        Path data = Files.createTempDirectory("upgrade-data");
        for (String file : new String[]{"stations.txt", "messages.txt"}) {
            Files.copy(StandInServer.DEFAULT_DATA_DIR.resolve(file), data.resolve(file));
        }
        Files.writeString(data.resolve("upgrade.txt"), "2##Please install version 2.\n");
        // Port 0 lets the server take any free port. try-with-resources stops the server even if
        // an assertion fails.
        try (StandInServer server = StandInServer.start(0, data)) {
            MainActivity activity = TestApp.launch(server);
            TestApp.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("ServerCheckIn") != null);
            View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ServerCheckIn")).getView();
            // Only the text after "##" in upgrade.txt appears in the dialog.
            assertEquals("Please install version 2.", ((TextView) dialog.findViewById(R.id.dialog_msgok_text)).getText().toString());

            dialog.findViewById(R.id.helpdialog_ok).performClick();
            TestApp.idle();
            // OK on the upgrade notice finishes the activity.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void offlineListAddressFromTheServerGoesToItsOwnSetting() throws IOException {
        // A JDK HttpServer on port 0 takes any free port. The handler below reads that port to
        // build an address that points back at this same server.
        HttpServer checkIn = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String offline = "http://localhost:" + checkIn.getAddress().getPort() + "/offline?%s";
        checkIn.createContext("/checkin", exchange -> {
            // The check-in reply is a single line that sets bmmaps.offlinelisturl to the address
            // built above.
            byte[] body = ("bmmaps.offlinelisturl:" + offline + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        checkIn.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Read before launch so the last assertion can show that the check-in left the online
            // station list address unchanged.
            String online = AppSettings.getUrlNgsStationList(context);
            // Points the check-in setting at this server before launch, since the activity checks
            // in when it starts.
            context.getSharedPreferences(context.getString(R.string.settings_settingsClass), Context.MODE_PRIVATE).edit()
                    .putString(context.getString(R.string.settings_internal_URLTSQCheckIn),
                            "http://localhost:" + checkIn.getAddress().getPort() + "/checkin?%s").commit();
            MainActivity activity = TestApp.launch(null);
            TestApp.waitUntil(() -> offline.equals(AppSettings.getUrlOflStationList(activity)));
            assertEquals(online, AppSettings.getUrlNgsStationList(activity));
        } finally {
            // Runs in finally so the port is freed even when an assertion fails.
            checkIn.stop(0);
        }
    }

    @Test
    public void licenceKeyIsRefusedByTheServer() {
        MainActivity activity = TestApp.launch();
        // The "manual" tag lets the test find the dialog fragment again below.
        LicenseKeyDialog.newInstance().show(activity.getFragmentManager(), "manual");
        TestApp.idle();
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("manual")).getView();

        // Empty fields send nothing.
        dialog.findViewById(R.id.dialogkey_ok).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogkey_cntrl).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogkey_progress).getVisibility());

        ((EditText) dialog.findViewById(R.id.dialogkey_emailaddress)).setText("surveyor@example.com");
        ((EditText) dialog.findViewById(R.id.dialogkey_key)).setText("ABCD-1234");
        dialog.findViewById(R.id.dialogkey_ok).performClick();
        // The progress view appears at once, before the server answers.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogkey_progress).getVisibility());
        // Waits for the refusal toast; the controls then come back and the purchase flag stays
        // false.
        TestApp.waitUntil(() -> "Could not verify key with server!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogkey_cntrl).getVisibility());
        assertFalse(AppSettings.isPurPre1(activity));
    }
}
