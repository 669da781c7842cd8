/*
 * Turns a parsed plist dictionary into the page's list of items and, when it has a settings
 * dictionary, overwrites the app-wide settings held in static fields. Those statics are shared by
 * every Screen, so the last one built from a file with settings wins; FileHandler.getScreen builds
 * a new Screen on each read, so reading home.plist refreshes them.
 */
package com.quamelia.entity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

// One plist page: its items, and for the home plist the app-wide settings under "settings"
public class Screen {
    private static String loginPage;
    private static String appType;
    private static String appVersion;
    private static String loginUrl;
    /**
     * Starts as "" and is never set to null, unlike the other settings, which stay null until a
     * file with settings is read.
     */
    private static String incorrectText = "";
    private static String forgotPasswordUrl;

    private final List<ScreenElement> screenElements = new ArrayList<>();

    public Screen(NSDictionary root) {
        NSObject items = root.objectForKey("items");
        if (items instanceof NSArray) {
            for (NSObject item : ((NSArray) items).getArray()) {
                // An item that is not a dictionary throws ClassCastException here, which
                // FileHandler.getScreen turns into a null page.
                NSDictionary element = (NSDictionary) item;
                screenElements.add(new ScreenElement(text(element, "title"), text(element, "type"), text(element, "typeExtra")));
            }
        }
        NSObject settings = root.objectForKey("settings");
        if (settings instanceof NSDictionary) {
            NSDictionary values = (NSDictionary) settings;
            // A key missing from settings sets its field to null, wiping any earlier value.
            loginPage = text(values, "loginPage");
            appType = text(values, "appType");
            appVersion = text(values, "appVersion");
            loginUrl = text(values, "loginUrl");
            String incorrect = text(values, "incorrectText");
            incorrectText = incorrect == null ? "" : incorrect;
            forgotPasswordUrl = text(values, "forgotPasswordUrl");
        }
    }

    private static String text(NSDictionary dictionary, String key) {
        NSObject value = dictionary.objectForKey(key);
        return value == null ? null : value.toString();
    }

    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }

    public static String getLoginPage() {
        return loginPage;
    }

    public static String getAppType() {
        return appType;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getIncorrectText() {
        return incorrectText;
    }

    public static String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }
}
