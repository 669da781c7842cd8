/*
 * Base for the app's list screens: it downloads a page's plist off the main thread, stores it, and
 * routes taps on list items by type. setupInitialData fetches through NetUtils, saves and re-reads
 * through FileHandler, then on the UI thread warns when nothing is stored or, with setup on, marks
 * setup done and calls the subclass's setupData.
 */
package com.quamelia;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;

public abstract class BasicActivity extends AppCompatActivity {
    // The item types of the plist pages
    public static final String TYPE_WEB = "web";
    public static final String TYPE_MEMBERS = "members";
    public static final String TYPE_LANDING = "landing";
    public static final String TYPE_EMERGENCY = "emergency";

    // The members-only emergency page stores the number it shows, then it is dialled
    private final ActivityResultLauncher<Intent> emergencyLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Registered as a field so it exists before the activity starts; only RESULT_OK
                // dials, with the number read at that moment, as the page left it.
                if (result.getResultCode() == RESULT_OK) {
                    String number = new AppPreferences(this).getEmergencyContactNumber();
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                }
            });

    protected abstract String getBackgroundFileName();

    /**
     * True when this screen's page is already stored; a failed download with an older copy on hand
     * then stays silent instead of showing the toast.
     */
    protected abstract boolean hasData();

    /**
     * Called on the UI thread, and only after a setup download has stored that file.
     */
    protected abstract void setupData(String fileName);

    // Downloads the plist from the client's folder and stores it; with setup, then marks setup done and shows it
    protected void setupInitialData(final String fileName, final boolean setup) {
        // For example "benefits.plist" becomes <server>/clients/<project_id>/benefits.plist, with
        // the server taken from NetUtils.getServerUrl.
        final String url = NetUtils.getServerUrl() + "/clients/" + getString(R.string.project_id) + "/" + fileName;
        // The request blocks, and Android forbids network calls on the main thread, so the
        // download and the save run here.
        new Thread() {
            @Override
            public void run() {
                String content = NetUtils.executeGetRequest(url);
                boolean stored = false;
                if (content != null) {
                    try {
                        FileHandler fileHandler = new FileHandler(getApplicationContext());
                        fileHandler.saveFile(fileName, content);
                        // Re-reading home.plist builds a Screen, which refreshes Screen's static
                        // settings from the new file, so getAppVersion must come after this parse;
                        // a file that saves but does not parse still counts as stored, without
                        // updating the version.
                        if (fileName.equals("home.plist") && fileHandler.getScreen(fileName) != null) {
                            new AppPreferences(getApplicationContext()).setAppVersion(Screen.getAppVersion());
                        }
                        // Any exception from saving or parsing skips this line, leaving stored
                        // false.
                        stored = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final boolean done = stored;
                runOnUiThread(() -> {
                    if (!done) {
                        if (!hasData()) {
                            Toast.makeText(BasicActivity.this, "The data could not be loaded. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    } else if (setup) {
                        // A setup=false call only refreshes the stored file; nothing is marked
                        // done or shown.
                        new AppPreferences(BasicActivity.this).setSetupDone(true);
                        setupData(fileName);
                    }
                });
            }
        }.start();
    }

    protected void setupBackground(View view) {
        String fileName = getBackgroundFileName();
        // A null name or a missing file leaves the view's background as it was.
        if (fileName != null) {
            File file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                view.setBackground(Drawable.createFromPath(file.getPath()));
            }
        }
    }

    protected boolean isCredentialAvailable() {
        AppPreferences preferences = new AppPreferences(this);
        String username = preferences.getUsername();
        String password = preferences.getPassword();
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }

    protected void launchWebViewWithUrl(String url, String title, boolean protectedPage) {
        startActivity(webViewIntent(url, title, protectedPage));
    }

    private Intent webViewIntent(String url, String title, boolean protectedPage) {
        return new Intent(this, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("title", title)
                .putExtra("protected", protectedPage);
    }

    // A tap on a list item
    protected void handleEvent(ScreenElement screenElement) {
        // A null or unknown type matches none of the branches and the tap does nothing; comparing
        // from the constant side keeps a null type from throwing.
        String type = screenElement.getType();
        if (TYPE_WEB.equals(type)) {
            launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), false);
        } else if (TYPE_MEMBERS.equals(type)) {
            launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), true);
        } else if (TYPE_LANDING.equals(type)) {
            startActivity(new Intent(this, LandingActivity.class)
                    .putExtra("page", screenElement.getTypeExtra())
                    .putExtra("title", screenElement.getTitle()));
        } else if (TYPE_EMERGENCY.equals(type)) {
            // Started for a result with "scrap" set, so its RESULT_OK comes back to
            // emergencyLauncher.
            emergencyLauncher.launch(webViewIntent(screenElement.getTypeExtra(), screenElement.getTitle(), true)
                    .putExtra("scrap", true));
        }
    }
}
