/*
 * Taps rows of the installed home list, whose four rows are a web, a landing, a members-only and
 * an emergency item, takes the intent each tap starts, and builds the target activity from it with
 * Robolectric to check the page it loads, the list it shows or what it stores.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Arrays;

// A tap on a list item, by its type, as BasicActivity.handleEvent hands it on
public class ListItemTest extends StandInTestBase {

    private Intent tap(ListView list, int position) {
        // The clicked view is null and the position doubles as the row id; the intent the click
        // started is returned.
        list.performItemClick(null, position, position);
        return lastStarted();
    }

    private static String loadedUrl(Activity activity) {
        // The address last loaded by the web view, or null while nothing has loaded.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void webItemOpensInAppBrowserWithItsTitle() throws Exception {
        Intent web = tap(installedHome().findViewById(R.id.listView), 0);
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("Local News", browser.getSupportActionBar().getTitle());
        // The web item opens its address exactly, with no login query added.
        assertEquals(server.getUrl() + "/index.cfm?zone=news.html", loadedUrl(browser));
    }

    @Test
    public void landingItemListsItsPageWhoseItemsWorkLikeHome() throws Exception {
        Intent landing = tap(installedHome().findViewById(R.id.listView), 1);
        LandingActivity screen = Robolectric.buildActivity(LandingActivity.class, landing).setup().get();
        assertEquals("Benefits", screen.getSupportActionBar().getTitle());
        // LandingActivity's content is its ListView alone, so it is the first child of the content
        // view; its adapter is set once the page is listed, which may wait on a download.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Pension Plan", "Health Claims"), titles(list));
        // Its first row is a web item, handled as on home.
        assertEquals(server.getUrl() + "/index.cfm?zone=pension.html", tap(list, 0).getStringExtra("url"));
    }

    @Test
    public void membersOnlyItemAsksForLoginUntilRightOrForgotten() throws Exception {
        Intent members = tap(installedHome().findViewById(R.id.listView), 2);
        // The members row starts the browser with the protected flag set.
        assertTrue(members.getBooleanExtra("protected", false));
        String page = server.getUrl() + "/index.cfm?zone=members.html";

        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, members).setup().get();
        answerLogin("member", "wrong");
        waitFor(() -> "Wrong Credentials. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A second wrong answer loads the forgot-password page instead of another toast.
        answerLogin("member", "wrong");
        waitFor(() -> (server.getUrl() + "/index.cfm?zone=forgot.html").equals(loadedUrl(browser)));

        WebViewActivity second = Robolectric.buildActivity(WebViewActivity.class, members).setup().get();
        answerLogin("steward", "steward965");
        // A right login loads the page with the applogin action, the username, the MD5 of the
        // password and the device ID as query values, and a security level of admin is stored.
        String steward = page + "&action=applogin&username=steward&password=" + StringUtils.getMD5("steward965") + "&deviceID=";
        waitFor(() -> loadedUrl(second) != null && loadedUrl(second).startsWith(steward));
        assertEquals("admin", app.getSharedPreferences("app_preferences", 0).getString("security_level", null));

        // With credentials already stored no login is asked for; the page loads with them at once.
        new AppPreferences(app).updateUsernamePassword("member", "union965");
        WebViewActivity stored = Robolectric.buildActivity(WebViewActivity.class, members).setup().get();
        assertTrue(loadedUrl(stored).startsWith(page + "&action=applogin&username=member&password=" + StringUtils.getMD5("union965")));
    }

    @Test
    public void membersOnlyUserLookUpIsNotResentOverPlainHttp() throws Exception {
        // Served with the false flag, the login still ends in a loaded page, but no security level
        // is stored.
        startServer(Paths.get("stubs/data"), false);
        Intent members = tap(installedHome().findViewById(R.id.listView), 2);
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, members).setup().get();
        answerLogin("steward", "steward965");
        waitFor(() -> loadedUrl(browser) != null);
        assertNull(app.getSharedPreferences("app_preferences", 0).getString("security_level", null));
    }

    @Test
    public void emergencyItemStoresTheNumberOfItsPageThenDials() throws Exception {
        // Credentials are stored first, so the members-only emergency page opens without a login.
        new AppPreferences(app).updateUsernamePassword("member", "union965");
        HomeActivity home = installedHome();
        ((ListView) home.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        // Row 3 is started for a result, with the scrap extra set.
        ShadowActivity.IntentForResult emergency = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(emergency.intent.hasExtra("scrap"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, emergency.intent).setup().get();
        // The page finishes by itself with RESULT_OK.
        waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Handing that result back to home makes it open the dialler with the stored number.
        shadowOf(home).receiveResult(emergency.intent, Activity.RESULT_OK, null);
        Intent dial = lastStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-965-0911", dial.getDataString());
    }
}
