/*
 * Wraps one private SharedPreferences file with a getter and setter per key. Writes go through
 * apply, which updates the in-memory copy at once and saves to disk in the background, so a later
 * read, even through a new instance, sees the value; getters fall back to a fixed default when a
 * key is absent.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// The app's stored state, kept in SharedPreferences
public class AppPreferences {
    private static final String NAME = "app_preferences";
    private static final String SETUP_DONE = "setup_done";
    private static final String APP_VERSION = "app_version";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String REG_ID = "reg_id";
    private static final String DEVICE_REGISTERED = "device_registered";
    private static final String DEVICE_ID = "device_id";
    private static final String MEMBER_NUMBER = "member_number";
    private static final String SID = "sid";
    private static final String EMERGENCY_CONTACT_NUMBER = "emergency_contact_number";
    private static final String SECURITY_LEVEL = "security_level";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean isSetupDone() {
        // False until set, so a fresh install has setup pending.
        return preferences.getBoolean(SETUP_DONE, false);
    }

    public void setSetupDone(boolean setupDone) {
        preferences.edit().putBoolean(SETUP_DONE, setupDone).apply();
    }

    public String getAppVersion() {
        // "0" until a version has been stored, as on a first launch.
        return preferences.getString(APP_VERSION, "0");
    }

    public void setAppVersion(String appVersion) {
        put(APP_VERSION, appVersion);
    }

    public String getUsername() {
        // Null when absent; isCredentialAvailable also treats "" as absent.
        return preferences.getString(USERNAME, null);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }

    public void updateUsernamePassword(String username, String password) {
        // One editor, so both keys change in the same apply.
        preferences.edit().putString(USERNAME, username).putString(PASSWORD, password).apply();
    }

    public void removeLoginCredential() {
        // Logout also drops the security level, so a later login starts without one.
        preferences.edit().remove(USERNAME).remove(PASSWORD).remove(SECURITY_LEVEL).apply();
    }

    public String getRegId() {
        // Returns "" rather than null when no token is stored, as getSID does.
        return preferences.getString(REG_ID, "");
    }

    public void setRegId(String regId) {
        put(REG_ID, regId);
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean(DEVICE_REGISTERED, false);
    }

    public void setDeviceRegistered(boolean registered) {
        preferences.edit().putBoolean(DEVICE_REGISTERED, registered).apply();
    }

    // Made once, then the same for this install
    public String getDeviceId() {
        // The first call creates a random UUID and stores it; later calls return that value until
        // the app's data is cleared.
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            put(DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public String getMemberNumber() {
        return preferences.getString(MEMBER_NUMBER, null);
    }

    public void setMemberNumber(String memberNumber) {
        put(MEMBER_NUMBER, memberNumber);
    }

    public String getSID() {
        return preferences.getString(SID, "");
    }

    public void setSID(String sid) {
        put(SID, sid);
    }

    public String getEmergencyContactNumber() {
        // Null until a value is stored; BasicActivity appends this to "tel:" when dialling.
        return preferences.getString(EMERGENCY_CONTACT_NUMBER, null);
    }

    public void setEmergencyContactNumber(String number) {
        put(EMERGENCY_CONTACT_NUMBER, number);
    }

    public void updateSecurityLevel(String securityLevel) {
        put(SECURITY_LEVEL, securityLevel);
    }
}
