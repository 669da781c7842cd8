/*
 * Builds the home screen of a member app from a stored "home.plist" screen description and shows
 * its elements in a list whose clicks go to the shared screen-event handling. onCreate drives
 * everything: it loads the remote background, sets up or refreshes screen data, shows any
 * push-message title, and may ask for credentials, which are checked on a worker thread that
 * reports back through the main-thread handler. Landing pages reachable from the home screen are
 * cached recursively through the shared pages set. The client identifier literal selects
 * per-client login, member-number and banner behaviour, and the push token is registered with the
 * backend once per token.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;

public class HomeActivity extends BasicActivity {
    private static final String TAG = "HomeActivity";
    public String externalRegistrationId;
    public String versionfetched = "N";
    public int versionNumberfromDB;
    ActivityHomeBinding binding;
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;
    /**
     * Created during field initialisation on the main thread, so the no-argument Handler binds to
     * the main looper; the login worker thread posts 1 (accepted), 2 (rejected) or 3 (no response)
     * here so that the UI work runs on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            }
        }
    };
    private String url;
    private ScreenAdapter adapter;
    /**
     * Names of screen files already visited by cachePage; it stays null until the first call and
     * is never cleared, so each file is processed at most once for the life of the activity.
     */
    private Set<String> pages;
    private int nbrAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The binding must be inflated before setContentView and before any helper below touches
        // binding fields such as bgImage or listView.
        binding = ActivityHomeBinding.inflate(getLayoutInflater());

        FirebaseAnalytics.getInstance(this);

        setContentView(binding.getRoot());

        loadClientBackground();

        moveListViewDown();

        AppPreferences preferences = new AppPreferences(this);
        // When setup is already done, the stored home screen is shown at once and setupInitialData
        // runs with false; otherwise only setupInitialData(true) runs and the background is drawn,
        // with no list until data exists.
        if (preferences.isSetupDone()) {
            setupData("home.plist");
            setupInitialData("home.plist", false);
        } else {
            setupInitialData("home.plist", true);
            setupBackground(binding.mainLayout);
        }



        // A notification that launches the activity can carry a "title" extra, which is shown in a
        // modal alert; onNewIntent repeats this check for an instance that is already running.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("title")) {
            String pushMessageTitle = getIntent().getExtras().getString("title");
            Log.d(this.getClass().getName(), "Push message: " + pushMessageTitle);
            promptAlert(pushMessageTitle);
        }

        if ("ibew965v26".toLowerCase().contains("amfa")) {
            checkForMemberNumber();
        }

        // Clients in this group must always be logged in, so the credentials dialog appears
        // whenever nothing is stored; the dialog cannot be dismissed without logging in or closing
        // the activity.
        if ("ibew965v26".equalsIgnoreCase("gojetibt618")
                || "ibew965v26".equalsIgnoreCase("dcsea")
                || "ibew965v26".equalsIgnoreCase("ibewlocal531")
                || "ibew965v26".equalsIgnoreCase("testsite016")) {
            if (!isCredentialAvailable()) {
                promptForCredentials();
            }
        }
        String loginPage = Screen.getLoginPage();
        // The screen data can also ask for login on the home page through the value
        // "login=homepage", with the same check as above.
        if (loginPage != null && loginPage.equals("login=homepage")){
            if (!isCredentialAvailable()) {
                promptForCredentials();
            }
        }
        // The token arrives asynchronously; on failure the exception is only printed and no
        // registration is attempted until the next launch.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                sendRegistrationIdToBackend(task.getResult());
            } else {
                Exception e = task.getException();
                if (e != null) e.printStackTrace();
            }
        });

        // POST_NOTIFICATIONS exists only from API 33; the request is made only when the permission
        // is missing and no rationale is due, so a user who has denied it once is not asked again
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_CODE_NOTIFICATION_PERMISSION);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent, since onCreate is not called again
        // in that case.
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("title")) {
            String pushMessageTitle = intent.getExtras().getString("title");
            Log.d(this.getClass().getName(), "Push message: " + pushMessageTitle);
            promptAlert(pushMessageTitle);
        }
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected boolean hasData() {
        AppPreferences preferences = new AppPreferences(this);
        return preferences.isSetupDone();
    }

    // Load the layout
    private void setupUI() {
        Screen screen = new FileHandler(this).getScreen("home.plist");
        adapter = new ScreenAdapter(this, screen.getScreenElements());

        // Check if it is BRS2023: the convention entry is only kept for delegates
        if ("ibew965v26".equalsIgnoreCase("brs2023")){
            List<ScreenElement> screenElements = screen.getScreenElements();
            int counter = 0;

            for (ScreenElement item: screenElements){
                if(item.getTitle().equalsIgnoreCase("54th Regular Convention")){
                    AppPreferences preferences = new AppPreferences(this);
                    String memberNumber = preferences.getMemberNumber();

                    if (memberNumber == null || memberNumber.isEmpty()){
                        // The loop breaks right after the removal because continuing a for-each
                        // over a list that was just changed would throw
                        // ConcurrentModificationException; counter tracks the index because
                        // remove(int) is used.
                        screenElements.remove(counter);
                        break;
                    }
                    else{
                        if (!memberNumber.equalsIgnoreCase("2026 Convention Delegates")){
                            screenElements.remove(counter);
                            break;
                        }
                    }
                }
                counter++;
            }
        }

        binding.listView.setAdapter(adapter);
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position maps straight to the adapter item, so the list and adapter must
                // stay in the same order.
                ScreenElement screenElement = adapter.getItem(i);
                handleEvent(screenElement);
            }
        });

        // Only this client gets a banner, loaded into a web view that is otherwise hidden.
        if ("ibew965v26".equalsIgnoreCase("stancodsa")) {
            String imgURL = "http://apps.memberapp.example/clients/stancodsa/banner2.gif";
            binding.bannerWebView.loadUrl(imgURL);
            binding.bannerWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupData(String fileName) {
        setupBackground(binding.mainLayout);
        if (fileName.equals("home.plist")) {
            setupUI();
        }
        cachePage(fileName);
        String appType = Screen.getAppType();
        if (appType != null) {
            // Only "private" apps compare the version stored in preferences with the installed
            // one; see checkForAppUpdate.
            if (appType.equals("private")) {
                AppPreferences preferences = new AppPreferences(this);
                checkForAppUpdate(preferences.getAppVersion());
            }


            try {
                Context context = getApplicationContext();
                // versionCode is the integer build number shown in the footer and used in update
                // comparisons; the lookup is for this app's own package, so NameNotFoundException
                // is only printed.
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(getPackageName(), 0); //pinfo.versionName  ; pinfo.versionCode are the versionNme and version numbers respectively
                int versionNumber = pinfo.versionCode;
                binding.txtVersion.setText("Version: " + versionNumber);
                binding.txtVersion.setTextColor(getResources().getColor(R.color.list_view_text_color));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Walks the graph of "landing" elements depth first, starting from one screen file. Set.add
     * returns false for a name already present, which stops cycles: if home.plist lands on a.plist
     * and a.plist lands back on home.plist, the second visit to home.plist ends the recursion.
     */
    private void cachePage(String url) {
        // 1 - Create if null
        if (pages == null) {
            pages = new HashSet<>();
        }

        // 2 - Add page
        if (pages.add(url)) {

            // 3 - Get the file if we can
            Screen screen = new FileHandler(this).getScreen(url);

            // 4 - If we did, then cache all screens
            if (screen == null) {
                // A file that is not stored locally is passed to setupInitialData with false, and
                // its landing links are not followed on this call.
                setupInitialData(url, false);
            } else {
                for (ScreenElement element : screen.getScreenElements()) {
                    if (element.getType().equals("landing")) {
                        // typeExtra of a landing element holds the target screen file name, which
                        // becomes the next recursion step.
                        cachePage(element.getTypeExtra());
                    }
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_info) {
            showInfoScreen();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        launchWebViewWithUrl("https://apps.memberapp.example/info/mobile_UAinfo.html", "Info", false);
    }

    /**
     * For the listed clients with a stored username, the member number is fetched once over the
     * network if it is missing, otherwise the stored value is shown at once as the action bar
     * subtitle.
     */
    private void checkForMemberNumber() {
        AppPreferences preferences = new AppPreferences(this);
        if ("ibew965v26".equalsIgnoreCase("AMFA") ||
                "ibew965v26".equalsIgnoreCase("AMFA32") ||
                "ibew965v26".equalsIgnoreCase("AMFA14") ||
                "ibew965v26".equalsIgnoreCase("brs2023")) {
            if (preferences.getUsername() != null && !preferences.getUsername().isEmpty()) {
                String number = preferences.getMemberNumber();
                if (number == null || number.isEmpty()) {
                    memberNumberFetch.execute((Void) null);
                } else {
                    getSupportActionBar().setSubtitle("Member#: " + preferences.getMemberNumber());
                }
            }
        }
    }

    /**
     * Modal login dialog: OK starts an asynchronous check, and Cancel closes the activity. A
     * rejected or unanswered check shows this dialog again through the handler, so the user loops
     * until the login is accepted or cancelled.
     */
    private void promptForCredentials() {
        final AppPreferences preferences = new AppPreferences(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(dialogView);
        final EditText etUsername = dialogView.findViewById(R.id.etUsername);
        final EditText etPassword = dialogView.findViewById(R.id.etPassword);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String registrationId = preferences.getRegId();
                // The username is URL-encoded in full, while the password has only spaces replaced
                // with %20 before being sent as a query parameter.
                String username = Uri.encode(etUsername.getText().toString());
                String password = etPassword.getText().toString().replaceAll(" ", "%20");
                checkForAuthentication(username, password, registrationId);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Runs on a plain thread because it does blocking network I/O; it must not touch views, so
     * results go to the UI only through handler messages.
     */
    private void checkForAuthentication(final String username, final String password, final String registrationId) {
        final AppPreferences preferences = new AppPreferences(this);
        Thread worker = new Thread() {
            @Override
            public void run() {
                super.run();

                String loginUrl = Screen.getLoginUrl();

                String pass = null;

                // One client's server takes the plain password; all others get its MD5 hash from
                // StringUtils.getMD5.
                if ("ibew965v26".equalsIgnoreCase("ibewlocal531")) {
                    pass = password;
                } else {
                    pass = StringUtils.getMD5(password);
                }
                String url = loginUrl + "&action=applogin&username=" + username.trim() + "&password=" + pass.trim() + "&deviceID=" + registrationId;

                // Credentials are left out of the log
                Log.i(TAG, "Login URL: " + loginUrl);

                // For that client a session id is also fetched in the background; if the login URL
                // contains "SID=", the request becomes the login URL with whatever SID is stored
                // at that moment appended, without the credential parameters.
                if ("ibew965v26".equalsIgnoreCase("ibewlocal531")) {
                    String sidUrl = "https://www.electric-local.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();
                    SIDFetch.execute(sidUrl);
                    if (loginUrl.contains("SID=")) {
                        url = loginUrl + preferences.getSID();
                    }
                }

                String response = NetUtils.executeGetRequest(url);

                // When the screen data gives no rejection marker, a default is used, either
                // "Incorrect" or "<b>Incorrect" depending on the client.
                String sIncorrectText = Screen.getIncorrectText();
                if (sIncorrectText.length() < 1) {
                    if ("ibew965v26".equalsIgnoreCase("dcsea") || "ibew965v26".equalsIgnoreCase("tcslea")) {
                        sIncorrectText = "Incorrect";
                    } else {
                        sIncorrectText = "<b>Incorrect";
                    }
                }

                if (response != null) {
                    // The login is rejected only when the response contains both "errortext" and
                    // the rejection marker; any other non-null response counts as success and
                    // stores the raw username and password.
                    if (!response.contains("errortext") || !response.contains(sIncorrectText)) {
                        AppPreferences preferences1 = new AppPreferences(getApplicationContext());
                        preferences1.updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    // A null response is treated as a connection failure rather than wrong
                    // credentials, so the user gets a different message.
                    handler.sendEmptyMessage(3);
                }
            }
        };
        worker.start();
    }

    private void authenticationOK() {
        AppPreferences preferences = new AppPreferences(this);
        String username = preferences.getUsername();
        String password = preferences.getPassword();
    }

    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * Fetches the member number for the logged-in user on a background thread; the URL template
     * for the client is filled with the stored username and the MD5 of the stored password.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            String clientName = "ibew965v26";

            String url = "";
            if (clientName.equalsIgnoreCase("AMFA")) {
                url = "https://www.national-assoc.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if (clientName.equalsIgnoreCase("AMFA32")) {
                url = "https://www.assoc-local-a.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if (clientName.equalsIgnoreCase("AMFA14")) {
                url = "https://www.assoc-local-b.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if (clientName.equalsIgnoreCase("brs2023")) {
                url = "https://www.rail-union.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }

            String userUrl = String.format(url, appPreferences.getUsername(), StringUtils.getMD5(appPreferences.getPassword()));

            String input = NetUtils.executeGetRequest(userUrl);
            if (input != null) {
                String output = "";
                if (clientName.equalsIgnoreCase("AMFA")) {
                    // The member number is the text after the last comma, so "name,id,12345"
                    // yields "12345".
                    int index = input.lastIndexOf(',');
                    output = input.substring(index + 1);
                }
                if (clientName.equalsIgnoreCase("AMFA32")) {
                    int indexL = input.lastIndexOf(',');
                    // Here the number ends at the last '|' when one follows position 0, so
                    // "name,12345|x" yields "12345"; with no '|' it runs to the end.
                    int indexR = input.lastIndexOf('|');
                    if (indexR > 0) {
                        output = input.substring(indexL + 1, indexR);
                    } else {
                        output = input.substring(indexL + 1);
                    }
                }
                if (clientName.equalsIgnoreCase("AMFA14")) {
                    int indexL = input.lastIndexOf(',');
                    int indexR = input.lastIndexOf('|');
                    if (indexR > 0) {
                        // Same cut as above, but any '|' left inside the cut text is also removed.
                        output = input.substring(indexL + 1, indexR).replace("|", "");
                    } else {
                        output = input.substring(indexL + 1);
                    }
                }

                if (clientName.equalsIgnoreCase("brs2023")) {
                    int indexL = input.lastIndexOf(',');
                    int indexR = input.lastIndexOf('|');
                    if (indexR > 0) {
                        output = input.substring(indexL + 1, indexR).replace("|", "");
                    } else {
                        output = input.substring(indexL + 1);
                    }
                }

                return output;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String number) {
            super.onPostExecute(number);
            // onPostExecute runs on the main thread, so saving the number and updating the action
            // bar are safe here; a null result is saved as well.
            updateMemberNumber(number);
        }
    };

    /**
     * The subtitle is read back from preferences rather than from the argument, so it shows
     * whatever setMemberNumber stored.
     */
    private void updateMemberNumber(String number) {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.setMemberNumber(number);
        getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
    }

    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
            return externalRegistrationId;
        }

        @Override
        protected void onPostExecute(String externalRegistrationId) {
            super.onPostExecute(externalRegistrationId);

        }
    };

    /**
     * Fetches a session id from the given URL on a background thread and stores the response body
     * as the SID; every failure path returns null and leaves the stored SID unchanged.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {

        @Override
        protected String doInBackground(String... strings) {

            final String TAG = "SIDFetch";
            final String Url = (strings != null && strings.length > 0) ? strings[0] : null;
            if (Url == null || Url.trim().isEmpty()) return null;

            // The URL carries credentials, so only its host is logged
            final String host = Uri.parse(Url).getHost();

            // If the connectivity check itself throws, the exception is ignored and the request
            // still goes ahead.
            try {
                android.net.ConnectivityManager cm =
                        (android.net.ConnectivityManager) getSystemService(
                                android.content.Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
                if (netInfo == null || !netInfo.isConnected()) {
                    Log.w(TAG, "No network connection");
                    return null;
                }
            } catch (Exception ignored) { }

            // Connect timeout 10 s and read timeout 15 s, so a stalled server fails within those
            // limits instead of blocking the task.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build();

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(Url)
                    .build();

            // try-with-resources closes the response, and with it the body stream, on every path,
            // including the early returns.
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "HTTP " + response.code() + " for " + host);
                    return null;
                }
                okhttp3.ResponseBody body = response.body();
                if (body == null) {
                    Log.w(TAG, "Empty body for " + host);
                    return null;
                }
                // The whole body is taken as the id without trimming, so any surrounding
                // whitespace is stored too.
                final String ID = body.string();

                // Save into applications localstore
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                appPreferences.setSID(ID);

                return ID;

            } catch (java.net.UnknownHostException e) {
                Log.e(TAG, "DNS failed for: " + host, e);
            } catch (javax.net.ssl.SSLException e) {
                Log.e(TAG, "SSL error for: " + host, e);
            } catch (java.io.IOException e) {
                Log.e(TAG, "Network IO error for: " + host, e);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String ID) {
            super.onPostExecute(ID);
            if (ID != null) {
                getSupportActionBar().setSubtitle("SID: " + ID);
            }
        }
    };


    /**
     * Compares the version stored in preferences with the installed versionCode and sends the user
     * to the matching release file in a browser when the stored one is higher. A non-numeric
     * stored value makes Integer.parseInt throw NumberFormatException.
     */
    private void checkForAppUpdate(String myappversion) {
        int newVersion = Integer.parseInt(myappversion);
        int oldVersion = 0;

        try {
            Context context = getApplicationContext();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(getPackageName(), 0); //pinfo.versionName  ; pinfo.versionCode are the versionNme and version numbers respectively
            oldVersion = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Both versions must be positive, so a failed package lookup (0) never triggers a
        // download; stored 26 against installed 25 opens the file name ending "release26.apk".
        if (oldVersion > 0 && newVersion > 0 && oldVersion < newVersion) {
            Log.i(TAG, "Need to Update App");

            String clientname = "ibew965v26";
            String updateUrl = String.format("https://apps.memberapp.example/clients/%s/app-%s-release%d.apk", clientname, clientname, newVersion);
            Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
            openUrlInBrowser(updateUrl);
        }
    }

    private void getVersionNumber(String fetched) {

        if (fetched == "Y")
        {
            String clientname = "ibew965v26";
            String updateUrl = String.format("https://apps.memberapp.example/clients/%s/app-%s-release%d.apk", clientname,clientname, versionNumberfromDB);
            Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
            openUrlInBrowser(updateUrl);
        }
    }

    /**
     * Modal alert with one OK button that only closes it, used for push-message titles.
     */
    private void promptAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }

    /**
     * Registers the push token with the backend unless this exact token is already marked as
     * registered, so a new token starts a new registration.
     */
    private void sendRegistrationIdToBackend(final String token) {
        Log.i(TAG, "Token: " + token);

        final AppPreferences prefs = new AppPreferences(this);
        if (prefs.isDeviceRegistered() && prefs.getRegId().equals(token)) {
            Log.i(TAG, "Device already registered");
            return;
        }
        Log.i(TAG, "Need to register device");
        ApiService apiService = ApiServiceAdapter.getInstanceWithoutClient();

        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version code is sent as a string; the device id comes from preferences.
        apiService.registerDevice(token, getPackageName(),info.getLongVersionCode()+"", prefs.getDeviceId(), new retrofit.Callback<retrofit.client.Response>(){

            @Override
            public void success(retrofit.client.Response o, retrofit.client.Response response) {
                // The token and the registered flag are saved only on success, so a failed call is
                // retried the next time a token arrives.
                prefs.setRegId(token);
                prefs.setDeviceRegistered(true);
            }

            @Override
            public void failure(RetrofitError error) {
                // do nothing for now
            }

        });
    }

    public void onLogout(View v) {
        AppPreferences preferences = new AppPreferences(this);
        // Only the stored login credentials are removed; the list and the other stored values stay
        // as they are.
        preferences.removeLoginCredential();
        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }

    /**
     * resolveActivity is checked first because startActivity throws ActivityNotFoundException when
     * no app can handle the intent.
     */
    private void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "No browser app found to open this link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each of these handlers opens a fixed page in the in-app web view with a fixed title.
     */
    public void onCalendar(View view) {
        String sCalURL = "https://www.fire-local.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main";
        launchWebViewWithUrl(sCalURL, "Calendar", false);
    }

    public void onFacebook(View view) {
        String sFacebookURL = "https://www.facebook.com/ExampleUnionPage/";
        launchWebViewWithUrl(sFacebookURL, "Facebook", false);
    }

    public void onTwitter(View view) {
        String sTwitterURL = "https://twitter.com/ExampleUnion/";
        launchWebViewWithUrl(sTwitterURL, "Twitter", false);
    }

    public void onInstgram(View view) {
        String sInstagramURL = "https://www.instagram.com/exampleunionpage/";
        launchWebViewWithUrl(sInstagramURL, "Instagram", false);
    }

    /**
     * The background image comes from a per-client path built from the lowercase client
     * identifier.
     */
    private void loadClientBackground() {

        String clientName = "ibew965v26".toLowerCase();

        String bgUrl =
                "https://apps.memberapp.example/clients/"
                        + clientName
                        + "/DefaultBG.png";

        // DATA disk caching keeps the original downloaded bytes, and dontTransform shows the image
        // without Glide's crop or scale transformations.
        Glide.with(this)
                .load(bgUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontTransform()
                .into(binding.bgImage);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: at density 2.75, dp(250) is 250 ×
     * 2.75 + 0.5 = 688 px.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    private void moveListViewDown() {
        // The cast requires the list's parent layout to give it margin-capable layout params;
        // otherwise it throws ClassCastException.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();

        // Change this value to move list further down or higher up
        params.topMargin = dp(250);

        // setLayoutParams is called again so that the list is laid out anew with the new top
        // margin.
        binding.listView.setLayoutParams(params);
    }

}
