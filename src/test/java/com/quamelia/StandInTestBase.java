/*
 * Gives every app test the same set-up and a set of driving helpers. JUnit's @Before takes the
 * Robolectric application and starts a StandInServer on stubs/data, and @After stops it. The
 * server's URL goes into the memberapp.server system property before any test code launches an
 * activity. A test that needs other data or plain http calls startServer again, which replaces the
 * running server. The helpers cover the rest: waitFor pumps the main looper until background
 * results land, installedHome, answerLogin and titles drive the home list and the login dialog,
 * and lastStarted and installViewer check or enable outgoing intents.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.quamelia.entity.ScreenElement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

// Each test runs the app under Robolectric against its own stand-in server on 127.0.0.1, on https unless told
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // The application is fetched first, so tests and helpers such as lastStarted and
        // installViewer can rely on it before any server exists.
        app = RuntimeEnvironment.getApplication();
        startServer(Paths.get("stubs/data"));
    }

    protected void startServer(Path data) throws Exception {
        startServer(data, true);
    }

    protected void startServer(Path data, boolean https) throws Exception {
        // Only one server runs per test: the old one is stopped before its field is overwritten,
        // so its port is released and stopServer later stops the newest one.
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the system pick a free port, so the real address is known only through
        // getUrl after creation, and the property is rewritten with it each time.
        server = new StandInServer(data, 0, https);
        System.setProperty("memberapp.server", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Runs the main looper until the condition holds, as the app's background work reports back to it
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 45 second ceiling; when it passes, the loop ends and the final assertion fails the
        // test instead of hanging.
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs everything already queued on the main looper, and the 20 ms sleep gives
            // background threads time to post their next results before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails here, while a condition that
        // turned true on the last round still passes.
        assertTrue(condition.getAsBoolean());
    }

    // A first launch: home.plist is downloaded and listed
    protected HomeActivity installedHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.listView);
        // The adapter being set is taken as the sign that home.plist was fetched and parsed.
        waitFor(() -> list.getAdapter() != null);
        return home;
    }

    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to ScreenElement, so an adapter holding anything else
            // throws ClassCastException.
            titles.add(((ScreenElement) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    // Fills the "Members Only Area" dialog that is showing and presses OK
    protected static AlertDialog answerLogin(String username, String password) {
        // If no dialog has been shown, getLatestDialog gives null and the next line throws a
        // NullPointerException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Members Only Area", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    // The last activity the app started, or null; the ones before it are dropped
    protected Intent lastStarted() {
        // Robolectric hands back the most recently started intent, and clearing drops any older
        // ones, so the next call only sees activities started after this one.
        Intent last = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return last;
    }

    // Another app that opens ACTION_VIEW links of these schemes, as a browser would
    protected void installViewer(String... schemes) {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Viewer");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The activity must be known to the package manager before an intent filter can be
        // attached to it.
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // match nothing; BROWSABLE makes it match links as a browser's filter does.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(viewer, filter);
    }
}
