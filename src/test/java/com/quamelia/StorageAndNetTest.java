/*
 * Exercises the layers beneath the app's screens directly, with no activity: StringUtils.getMD5
 * against known hashes, FileHandler saving and parsing plist text copied from the server's data
 * folder, and NetUtils GETs against the server the base class starts. The Screen settings checked
 * here are read through static getters, so they hold what the last parsed home plist set, and the
 * assertions depend on the order in which files are saved and read.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

// The parts the jobs rest on: the login hash, the stored plists and the requests
public class StorageAndNetTest extends StandInTestBase {

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        // The second hash starts with "00", so it only passes if each byte is written as two hex
        // digits and leading zeros are kept, giving 32 characters.
        assertEquals("55d52921c5860569012653a877647718", StringUtils.getMD5("union965"));
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", StringUtils.getMD5("363"));
    }

    @Test
    public void storedPlistsGiveTheirItemsAndHomeGivesTheSettings() throws Exception {
        FileHandler files = new FileHandler(app);
        // Before anything is saved, asking for a plist gives null rather than an empty screen.
        assertNull(files.getScreen("home.plist"));
        files.saveFile("home.plist", Files.readString(Paths.get("stubs/data/clients/ibew965v26/home.plist")));
        List<ScreenElement> items = files.getScreen("home.plist").getScreenElements();
        assertEquals(4, items.size());
        assertEquals("Benefits", items.get(1).getTitle());
        assertEquals("landing", items.get(1).getType());
        assertEquals("benefits.plist", items.get(1).getTypeExtra());
        // These static settings are filled in as a side effect of parsing home.plist in the
        // getScreen call above.
        assertEquals("private", Screen.getAppType());
        assertEquals("1", Screen.getAppVersion());
        assertEquals("login=homepage", Screen.getLoginPage());
        assertEquals("{server}/index.cfm?zone=login.html", Screen.getLoginUrl());
        assertEquals("{server}/index.cfm?zone=forgot.html", Screen.getForgotPasswordUrl());
        assertEquals("", Screen.getIncorrectText());

        // a landing page has no settings and leaves the home plist's alone
        files.saveFile("benefits.plist", Files.readString(Paths.get("stubs/data/clients/ibew965v26/benefits.plist")));
        assertEquals(2, files.getScreen("benefits.plist").getScreenElements().size());
        // The app type read after parsing benefits.plist is still the home plist's value.
        assertEquals("private", Screen.getAppType());
        files.saveFile("broken.plist", "<plist><dict><key>items</key>");
        // Truncated XML gives null from getScreen instead of an exception.
        assertNull(files.getScreen("broken.plist"));
    }

    @Test
    public void failedRequestsGiveNull() {
        String home = server.getUrl() + "/clients/ibew965v26/home.plist";
        // The plist on disk holds {server}; the answer contains this server's real URL, showing
        // the server put its address in before sending.
        assertTrue(NetUtils.executeGetRequest(home).contains(server.getUrl() + "/index.cfm?zone=login.html"));
        // A 404 gives null from executeGetRequest, not the "Not found" body.
        assertNull(NetUtils.executeGetRequest(server.getUrl() + "/clients/ibew965v26/missing.plist"));
        server.stop();
        // With the server stopped the connection is refused, and that failure is also returned as
        // null.
        assertNull(NetUtils.executeGetRequest(home));
    }
}
