/*
 * Drives HomeActivity through Robolectric against the server that startServer runs over a folder
 * of plist files, then checks list rows, AppPreferences and FileHandler state, toasts, dialogs,
 * requests the server received and started intents. Work that finishes on background threads is
 * awaited with waitFor rather than assumed done.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

public class HomeActivityTest extends StandInTestBase {

    @Test
    public void firstLaunchDownloadsAndListsHomeThenLaterLaunchListsStoredCopy() throws Exception {
        // With the server down and nothing stored, the setup download fails, so the error toast
        // appears and setup stays not done.
        server.stop();
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> "The data could not be loaded. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new AppPreferences(app).isSetupDone());

        startServer(Paths.get("stubs/data"));
        // With the server back, a new home lists the four rows of the downloaded home.plist and
        // setup is marked done.
        HomeActivity home = installedHome();
        assertEquals(Arrays.asList("Local News", "Benefits", "Members Only", "Emergency Contact"),
                titles(home.findViewById(R.id.listView)));
        assertTrue(new AppPreferences(app).isSetupDone());
        // The benefits page is stored too, but later, so it is waited for.
        waitFor(() -> new FileHandler(app).getScreen("benefits.plist") != null);

        server.stop();
        // With the server down again, a later launch still lists all four rows from the stored
        // copy.
        HomeActivity later = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = later.findViewById(R.id.listView);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void pushMessageTitleShowsInAlert() throws Exception {
        // The first title comes with the creating intent and the second through newIntent; each
        // should appear as a dialog titled Message.
        Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("title", "Meeting tonight")).setup()
                .newIntent(new Intent().putExtra("title", "Vote Friday"));
        StringBuilder messages = new StringBuilder();
        // Joining the messages in the order the dialogs were shown checks that both arrived, and
        // in that order.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ("Message".equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                messages.append(shadowOf((AlertDialog) dialog).getMessage()).append(';');
            }
        }
        assertEquals("Meeting tonight;Vote Friday;", messages.toString());
    }

    @Test
    public void deviceIsRegisteredOnceForTheSameToken() throws Exception {
        installedHome();
        AppPreferences preferences = new AppPreferences(app);
        waitFor(preferences::isDeviceRegistered);
        // The first request carries the stored token and device ID, the app's package and version
        // 1.
        Map<String, String> registration = server.getRegistrations().get(0);
        assertEquals(preferences.getRegId(), registration.get("token"));
        assertEquals("com.quamelia", registration.get("package"));
        assertEquals("1", registration.get("version"));
        assertEquals(preferences.getDeviceId(), registration.get("deviceID"));

        Robolectric.buildActivity(HomeActivity.class).setup();
        // The sleep lets any second request reach the server and the idle runs pending callbacks,
        // so a count of 1 shows the same token was not sent again.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.getRegistrations().size());
    }

    @Test
    public void homeLoginStoresRightCredentialsAndPromptsAgainOtherwise() throws Exception {
        installedHome();
        AppPreferences preferences = new AppPreferences(app);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A wrong password gets its toast and a fresh login dialog, not the same one again.
        AlertDialog first = answerLogin("member", "wrong");
        waitFor(() -> "Wrong Credentials. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotSame(first, ShadowDialog.getLatestDialog());
        answerLogin("member", "union965");
        waitFor(() -> "member".equals(preferences.getUsername()));

        // After the stored login is removed a new home asks again; with the server stopped, a
        // right answer gets the other error toast.
        preferences.removeLoginCredential();
        Robolectric.buildActivity(HomeActivity.class).setup();
        server.stop();
        answerLogin("member", "union965");
        waitFor(() -> "Could not authenticate. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerVersionInPlistOpensTheNewBuildInBrowser() throws Exception {
        installViewer("https");
        HomeActivity home = installedHome();
        // Version 1 is shown and no browser intent has been started yet.
        assertEquals("Version: 1", ((TextView) home.findViewById(R.id.txtVersion)).getText().toString());
        assertNotEquals(Intent.ACTION_VIEW, lastStarted().getAction());

        Path data = Files.createTempDirectory("standin");
        Path client = Files.createDirectories(data.resolve("clients/ibew965v26"));
        // The copy of home.plist has each <string>1</string> turned into 2, so it reports a newer
        // version than the installed one.
        Files.writeString(client.resolve("home.plist"), Files.readString(Paths.get("stubs/data/clients/ibew965v26/home.plist"))
                .replace("<string>1</string>", "<string>2</string>"));
        startServer(data);
        // Setup-done is cleared before the next home is created, as on a first launch.
        new AppPreferences(app).setSetupDone(false);
        installedHome();
        Intent browser = lastStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is sent to the build named after the client folder and version 2, with a
        // toast saying the app is out of date.
        assertEquals("https://apps.memberapp.example/clients/ibew965v26/app-ibew965v26-release2.apk", browser.getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your version of this app is not current"));
    }

    @Test
    public void infoMenuAndButtonsOpenTheirPagesAndLogoutForgetsLogin() throws Exception {
        HomeActivity home = installedHome();
        lastStarted();
        shadowOf(home).clickMenuItem(R.id.action_info);
        assertWebView(lastStarted(), "https://apps.memberapp.example/info/mobile_UAinfo.html", "Info");
        String[][] pages = {
                {"https://www.fire-local.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main", "Calendar"},
                {"https://www.facebook.com/ExampleUnionPage/", "Facebook"},
                {"https://twitter.com/ExampleUnion/", "Twitter"},
                {"https://www.instagram.com/exampleunionpage/", "Instagram"}};
        ViewGroup buttons = home.findViewById(R.id.buttonBar);
        // Buttons 0 to 3 of the bar open the four pages in this order, each in WebViewActivity
        // with its title.
        for (int i = 0; i < pages.length; i++) {
            buttons.getChildAt(i).performClick();
            assertWebView(lastStarted(), pages[i][0], pages[i][1]);
        }

        new AppPreferences(app).updateUsernamePassword("member", "union965");
        // Button 4 logs out: the stored username is removed and a toast confirms it.
        buttons.getChildAt(4).performClick();
        assertNull(new AppPreferences(app).getUsername());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }

    private static void assertWebView(Intent intent, String url, String title) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
    }
}
