/*
 * Hosts a WebView that loads the page named by the launching intent's "url" extra, sending
 * document links to an online viewer, mail and phone links to system apps, and other schemes to
 * external apps. For a page flagged "protected", stored credentials are appended as query
 * parameters before loading; when none are stored, a dialog collects them and a background thread
 * checks them. That thread reports back to a main-thread Handler through numeric message codes,
 * and the Handler reloads, re-prompts or opens the forgot-password page. A "scrap" extra instead
 * fetches the page with Jsoup, saves a phone number and finishes with RESULT_OK.
 */
package com.quamelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.quamelia.databinding.ActivityWebviewBinding;
import com.quamelia.entity.Screen;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The base-class hooks at the end of this class return fixed values or do nothing, so the page
 * load set up in onCreate is the only content source.
 */
public class WebViewActivity extends BasicActivity {

    private static final String TAG = "WebViewActivity";

    /**
     * url starts as the "url" extra and onCreate appends login parameters to it. tryLoadingUrl and
     * checkForAuthentication build their URLs on top of it, and authenticationFailed replaces it
     * with the forgot-password page. regID is the stored registration id, read once in onCreate.
     */
    private String url, regID;
    /**
     * Failed logins in this activity instance; the first failure re-prompts, and the second or any
     * later one loads the forgot-password page instead.
     */
    private int nbrAttempts;
    /**
     * Set when the intent merely contains a "scrap" key, whatever its value. Both login paths then
     * call scrapForPhone instead of loading the page.
     */
    private boolean shouldScrapForPhone;

    // Callback of the pending file chooser request from the web page
    private ValueCallback<Uri[]> mFilePathCallback;

    // modern ActivityResultLauncher
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::handleFileChooserResult
            );
    /**
     * Created in onCreate before any listener, Handler message or background task that reads
     * binding.webview or binding.pBar.
     */
    ActivityWebviewBinding binding;
    /**
     * URL with login parameters that setRegid requests; it is assigned just before
     * setRegid.execute, which reads it on its worker thread.
     */
    public String authenticatedUrlforOneSignal;

    /**
     * Reads the extras, places the document back and print buttons, configures the WebView, then
     * chooses one of three starts. A protected page with stored credentials gets them appended and
     * loads at once. A protected page without them opens the credentials dialog. Any other page
     * loads directly, with document URLs wrapped in a viewer first.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before the clients and callbacks below are attached, since all of
        // them read binding.webview and binding.pBar.
        binding = ActivityWebviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Both default to empty without extras. An empty url fails the http checks below, goes
        // through openExternallyOrFallback, and is handed to loadUrl when nothing handles it.
        String title = "";
        url = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title", "");
            url = extras.getString("url", "");
        }

        // Update the PDF Viewing Back and Print Buttons
        Button btnBack = findViewById(R.id.back);
        Button btnPrint = findViewById(R.id.print);

        // Width in pixels from the Display API; both buttons sit 190 px from the right edge. For
        // example, on a 1080 px wide display both land at x = 890, and print sits 200 px below
        // back's current y.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        float y = btnBack.getY();
        btnBack.setX(width - 190);
        btnPrint.setX(width - 190);
        btnPrint.setY(200 + y);

        if ("ibew965v26".equalsIgnoreCase("ibewlocal531") || "ibew965v26".equalsIgnoreCase("iueclocal3")) {
            btnBack.setX(10);
            btnPrint.setX(10);
        }
        if ("ibew965v26".equalsIgnoreCase("BMWED")) {
            width = width - 450;
            btnBack.setX(width);
            btnPrint.setX(width);
            btnBack.setY(90f);
            btnPrint.setY(290f);
        }

        // Both buttons stay hidden until a document link is intercepted in
        // shouldOverrideUrlLoading, which shows them.
        btnBack.setVisibility(View.INVISIBLE);
        btnPrint.setVisibility(View.INVISIBLE);

        regID = new AppPreferences(this).getRegId();

        // getBoolean yields false when the key is absent. For "scrap", only the key's presence is
        // tested.
        boolean protectedPage = extras != null && extras.getBoolean("protected");
        if (extras != null && extras.containsKey("scrap")) {
            shouldScrapForPhone = true;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        // Settings are applied before any loadUrl call below, so the first page already runs with
        // JavaScript, DOM storage and pinch zoom without on-screen zoom buttons.
        binding.webview.getSettings().setJavaScriptEnabled(true);
        binding.webview.getSettings().setDomStorageEnabled(true);

        binding.webview.setWebChromeClient(new RegistrationWebChromeClient());
        binding.webview.getSettings().setBuiltInZoomControls(true);
        binding.webview.getSettings().setDisplayZoomControls(false);
        binding.webview.getSettings().setSupportZoom(true);

        // Back walks the WebView's history first and finishes the activity only when there is
        // nothing to go back to; the onBackPressed override below applies the same rule.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack();
                } else {
                    finish();
                }
            }
        });

        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageURL) {
                // Hides the bar shown in onPageStarted. The cache is cleared after every finished
                // page, so the next load fetches resources again.
                binding.pBar.setVisibility(View.GONE);
                view.clearCache(true);
                super.onPageFinished(view, pageURL);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.pBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // A WebView whose renderer has gone cannot be reused, so it is detached from its
            // parent and destroyed. Returning true tells WebView the app handled the loss, which
            // keeps the app process from being killed.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) parent.removeView(view);
                    view.destroy();
                    return true;
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based callback forwards to the String overload, so both API levels
                // share one set of routing rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // Prefix matches only; a mailto link opens an email composer through startEmail,
                // and a tel link opens the dialer through callPhone.
                if (urlString.startsWith("mailto")) {
                    startEmail(urlString);
                    return true;
                }

                if (urlString.startsWith("tel")) {
                    callPhone(urlString);
                    return true;
                }

                // PDF files
                if (urlString.toLowerCase().endsWith("pdf")) {
                    try {
                        // Wraps the document address as an encoded query value of the Drive
                        // viewer; see getEncodedUrl for an example.
                        String webviewUrl = getEncodedUrl(urlString);
                        Log.i("info", webviewUrl);

                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);

                        view.clearCache(true);
                        view.clearHistory();
                        WebSettings webSettings = view.getSettings();
                        webSettings.setBuiltInZoomControls(true);
                        webSettings.setDisplayZoomControls(false);
                        view.loadUrl(webviewUrl);
                        return true;
                    } catch (Exception e) {
                        Log.e("error", "Error loading PDF", e);
                    }
                    // Reached only when building or loading the viewer URL threw; false lets the
                    // WebView try the raw URL.
                    return false;
                }

                // Word docs
                if (urlString.toLowerCase().endsWith("docx") || urlString.toLowerCase().endsWith("doc")) {
                    try {
                        String webviewUrl = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(urlString);
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(webviewUrl);
                        return true;
                    } catch (Exception ex) {
                        // ignore
                    }
                    return false;
                }

                // Excel files
                if (urlString.toLowerCase().endsWith("xlsx") || urlString.toLowerCase().endsWith("xls")) {
                    try {
                        String webviewUrl = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(urlString);
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(webviewUrl);
                        return true;
                    } catch (Exception ex) {
                        // ignore
                    }
                    return false;
                }

                // Zoom Links
                if (urlString.toLowerCase().contains("zoom")) {
                    if (startBrowsableIntent(urlString, "com.android.chrome")) return true;
                    return startBrowsableIntent(urlString, null);
                }

                if ("ibew965v26".equalsIgnoreCase("local134v24")) {
                    if (urlString.contains("members.dll")) {
                        WebSettings webSettings = binding.webview.getSettings();
                        webSettings.setUseWideViewPort(false);
                        webSettings.setLoadWithOverviewMode(false);
                        webSettings.setTextZoom(100);
                        webSettings.setLoadWithOverviewMode(false);
                        binding.webview.setInitialScale(100);
                        view.loadUrl(urlString);
                        return true;
                    }
                }

                // Web links stay inside this WebView rather than opening a browser; true because
                // loadUrl has already been called.
                if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
                    view.loadUrl(urlString);
                    return true;
                }

                return openExternallyOrFallback(urlString);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                // The load is cancelled before the dialog appears, and the OK button only
                // dismisses it.
                handler.cancel();
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        if (protectedPage) {
            // With stored credentials the URL is built and loaded without a server check; the
            // dialog path below validates credentials before anything loads.
            if (isCredentialAvailable()) {
                AppPreferences prefs = new AppPreferences(this);
                String username = prefs.getUsername();
                String deviceId = prefs.getRegId();

                if ("ibew965v26".equalsIgnoreCase("aeu")) {
                    if (url.indexOf("drive.google.com") > 0) {
                        getMemberInfo.execute((Void) null);
                    }
                } else if ("ibew965v26".equalsIgnoreCase("PIIERS")) {
                    String password;
                    String client_type;
                    if (title.equals("WSCFF Users")) {
                        client_type = "wscff";
                        password = prefs.getPassword();
                    } else {
                        password = prefs.getPassword();
                        client_type = "other";
                    }
                    // Credentials travel in the query string. Each branch starts with "?" or "&"
                    // depending on whether that site's url already carries a query.
                    url += "?action=applogin&username=" + username + "&password=" + password + "&client=" + client_type;
                } else if ("ibew965v26".equalsIgnoreCase("ibew8")) {
                    String password = prefs.getPassword();
                    url += "&action=applogin&username=" + username + "&password=" + password;
                } else if ("ibew965v26".equalsIgnoreCase("ibew465")) {
                    String password = prefs.getPassword();
                    url += "&action=applogin&username=" + username + "&password=" + password;
                } else if ("ibew965v26".equalsIgnoreCase("ibewlocal531")) {
                    if (url.contains("SID=")) {
                        url += prefs.getSID();
                    } else {
                        String password = prefs.getPassword();
                        url += "&action=applogin&username=" + username.trim() + "&password=" + password + "&deviceID=" + deviceId;
                    }
                } else {
                    String password = StringUtils.getMD5(prefs.getPassword());
                    // indexOf > 0 requires the match to start after the first character; a url
                    // beginning with the word would not count.
                    if (url.indexOf("grievtrac") > 0) {
                        url += "?action=applogin&username=" + username + "&password=" + password + "&deviceID=" + deviceId;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        url += "&action=applogin&username=" + username + "&password=" + password + "&deviceID=" + deviceId;
                    }
                }

                // Scraping replaces loading: the phone number is read from the authenticated page
                // and the activity finishes without showing it.
                if (shouldScrapForPhone) {
                    scrapForPhone(url);
                } else {
                    // Only URLs carrying a deviceID are requested a second time by setRegid in the
                    // background, alongside the WebView's own load.
                    if (url.contains("deviceID")) {
                        authenticatedUrlforOneSignal = url;
                        setRegid.execute((Void) null);
                    }

                    // Non-web schemes try an external app first; loadUrl is the last resort when
                    // nothing handles them.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        binding.webview.loadUrl(url);
                    } else {
                        if (!openExternallyOrFallback(url)) {
                            binding.webview.loadUrl(url);
                        }
                    }
                }
            } else {
                // With nothing stored, the page loads only after checkForAuthentication reports
                // success through the Handler.
                promptForCredentials();
            }
        } else {
            // Only the three spellings pdf, PDF and Pdf are wrapped here; "pDf" passes through
            // unwrapped, unlike the case-insensitive link rule.
            if (url.endsWith("pdf") || url.endsWith("PDF") || url.endsWith("Pdf")) {
                try {
                    url = getEncodedUrl(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing PDF URL", e);
                }
            }
            // Only docx, Docx and doc are wrapped for the first page; spreadsheets are not, and
            // load as given.
            if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
                try {
                    url = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing document URL", e);
                }
            }

            if (url.startsWith("http://") || url.startsWith("https://")) {
                binding.webview.loadUrl(url);
            } else {
                if (!openExternallyOrFallback(url)) {
                    binding.webview.loadUrl(url);
                }
            }

            binding.webview.getSettings().setBuiltInZoomControls(true);
        }
    }

    /**
     * Answers the page's pending file request with at most one Uri, taken from getDataString, or
     * with null on cancel or missing data. WebView waits for exactly one answer per request, so
     * null is still delivered. The callback is then cleared so a later result cannot be sent
     * twice. Multiple selections are not read.
     */
    private void handleFileChooserResult(ActivityResult result) {
        // A result that arrives with no pending request is dropped.
        if (mFilePathCallback == null) return;

        Uri[] results = null;
        Intent data = result.getData();

        if (result.getResultCode() == RESULT_OK && data != null) {
            String dataString = data.getDataString();
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    /**
     * Handles file inputs on the page by opening a system chooser limited to images, whose result
     * returns through fileChooserLauncher to handleFileChooserResult.
     */
    private class RegistrationWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // A previous unanswered request is completed with null before being replaced, so every
            // callback receives exactly one value.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // No extra initial intents, so the chooser lists only the apps that answer
            // ACTION_GET_CONTENT for images.
            Intent[] intentArray = new Intent[0];
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            fileChooserLauncher.launch(chooserIntent);
            // true tells WebView the app owns filePathCallback and will answer it later.
            return true;
        }
    }

    /**
     * Shows the members dialog; OK hands the entered values to checkForAuthentication, and Cancel
     * finishes the activity. The username is fully URI-encoded, while the password only has spaces
     * replaced, so "a b" becomes "a%20b" and other characters are left as typed.
     */
    private void promptForCredentials() {
        final AppPreferences appPreferences = new AppPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(dialogView);
        final EditText etUsername = dialogView.findViewById(R.id.etUsername);
        final EditText etPassword = dialogView.findViewById(R.id.etPassword);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String regId = appPreferences.getRegId();
                String username = Uri.encode(etUsername.getText().toString());
                String password = etPassword.getText().toString().replaceAll(" ", "%20");
                checkForAuthentication(username, password, regId);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Non-cancelable, so back and outside taps cannot dismiss it without choosing OK or
        // Cancel.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Opens the URL in an external app, falling back to a browser URL for known app schemes.
     *
     * @return true if we successfully started an activity
     */
    private boolean openExternallyOrFallback(String urlString) {
        // First try the exact URL (custom app schemes like fb://, intent://, whatsapp://, etc.)
        if (startBrowsableIntent(urlString, null)) {
            return true;
        }

        // If custom scheme failed, try a best-effort browser fallback
        String fallback = getBrowserFallbackUrl(urlString);
        if (!fallback.equals(urlString)) {
            return startBrowsableIntent(fallback, null);
        }
        return false;
    }

    /**
     * Starts a browsable ACTION_VIEW intent.
     *
     * @param targetUrl   URL/URI to open
     * @param packageName optional package to target (null = let system resolve)
     * @return true if handled
     */
    private boolean startBrowsableIntent(String targetUrl, @Nullable String packageName) {
        // resolveActivity is checked before startActivity, so a missing handler yields false
        // instead of an exception. Any parse or start failure is also swallowed as false, letting
        // callers try the next option.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            if (packageName != null && !packageName.isEmpty()) {
                i.setPackage(packageName);
            }
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
                return true;
            }
        } catch (Exception e) {
            // ignore and fall through
        }
        return false;
    }

    private String getBrowserFallbackUrl(String originalUrl) {
        if (originalUrl == null) return "";

        if (originalUrl.startsWith("fb://profile/")) {
            String idOrVanity = originalUrl.substring("fb://profile/".length());
            int qIdx = idOrVanity.indexOf('?');
            if (qIdx >= 0) idOrVanity = idOrVanity.substring(0, qIdx);
            return "https://www.facebook.com/profile.php?id=" + idOrVanity;
        }

        if (originalUrl.startsWith("fb://")) {
            String rest = originalUrl.substring("fb://".length());
            return "https://www.facebook.com/" + rest;
        }

        return originalUrl;
    }

    /**
     * Builds the authenticated page URL from the credentials just saved after a successful check.
     * The default branch hashes the stored password here, because checkForAuthentication saves it
     * unhashed. It then either scrapes or loads, following the same rules as onCreate.
     */
    private void tryLoadingUrl(String username, String password) {
        final AppPreferences appPreferences = new AppPreferences(this);
        String urlToLoad;

        if ("ibew965v26".equalsIgnoreCase("PIIERS")) {
            String client_type = getIntent().getExtras().getString("title").equals("WSCFF Users") ? "wscff" : "other";
            urlToLoad = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=" + client_type.trim();
        } else if ("ibew965v26".equalsIgnoreCase("ibew8")) {
            urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else if ("ibew965v26".equalsIgnoreCase("ibew465")) {
            urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else if ("ibew965v26".equalsIgnoreCase("ibewlocal531")) {
            if (url.contains("SID=")) {
                urlToLoad = url + appPreferences.getSID();
            } else {
                urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
            }
        } else {
            password = StringUtils.getMD5(password);
            String regId = appPreferences.getRegId();
            urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&deviceID=" + regId;
        }

        // As in onCreate, scraping takes the place of the page load and the deviceID request.
        if (shouldScrapForPhone) {
            scrapForPhone(urlToLoad);
        } else {
            if (urlToLoad.contains("deviceID")) {
                authenticatedUrlforOneSignal = urlToLoad;
                setRegid.execute((Void) null);
            }
            binding.webview.loadUrl(urlToLoad);
        }
    }

    /**
     * Network calls must not run on the main thread, so the check runs on a new Thread and reports
     * to the Handler: 1 for success, 2 for wrong credentials, 3 for no response. The progress bar
     * shown here is hidden by the Handler when any of these messages arrives. It builds the same
     * login URL as tryLoadingUrl and judges the response by its text.
     */
    private void checkForAuthentication(final String username, final String password, final String deviceID) {
        binding.pBar.setVisibility(View.VISIBLE);
        final AppPreferences appPreferences = new AppPreferences(this);
        new Thread() {
            @Override
            public void run() {
                super.run();
                String urlAuth = "";
                String passwordEncrypted = "";
                if ("ibew965v26".equalsIgnoreCase("PIIERS")) {
                    String client_type = getIntent().getExtras().getString("title").equals("WSCFF Users") ? "wscff" : "other";
                    urlAuth = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=" + client_type.trim();
                } else if ("ibew965v26".equalsIgnoreCase("ibew8")) {
                    passwordEncrypted = password;
                    urlAuth = url + "&action=applogin&username=" + username.trim() + "&password=" + passwordEncrypted.trim() + "&deviceID=" + deviceID;
                } else if ("ibew965v26".equalsIgnoreCase("ibew465")) {
                    passwordEncrypted = password;
                    urlAuth = url + "&action=applogin&username=" + username.trim() + "&password=" + passwordEncrypted.trim() + "&deviceID=" + deviceID;
                } else if ("ibew965v26".equalsIgnoreCase("ibewlocal531")) {
                    urlAuth = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&deviceID=" + deviceID;
                    String urlsid = "https://www.members-site.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username
                            .trim() + "&password=" + password.trim();
                    // SIDFetch stores the response body as the SID in AppPreferences and shows it
                    // as the action bar subtitle.
                    SIDFetch.execute(urlsid);
                    if (url.contains("SID=")) {
                        urlAuth = url + appPreferences.getSID();
                    }
                } else {
                    passwordEncrypted = StringUtils.getMD5(password);
                    urlAuth = url + "&action=applogin&username=" + username.trim() + "&password=" + passwordEncrypted.trim() + "&deviceID=" + deviceID;
                }

                // A null result means the request itself failed and leads to message 3.
                String result = NetUtils.executeGetRequest(urlAuth);

                // Marker of a failed login when the screen does not define one
                String wrongPasswordString = Screen.getIncorrectText();
                // An empty marker from Screen falls back to a default; only a few builds use the
                // bare word.
                if (wrongPasswordString.length() < 1) {
                    if ("ibew965v26".equalsIgnoreCase("dcsea") || "ibew965v26".equalsIgnoreCase("tcslea")) {
                        wrongPasswordString = "Incorrect";
                    } else {
                        wrongPasswordString = "<b>Incorrect";
                    }
                }

                if (result != null) {
                    // A failure needs both "errortext" and the marker in the response; any other
                    // non-null response counts as a successful login.
                    if (result.contains("errortext") && result.contains(wrongPasswordString)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        // The credentials are saved as they arrived from the dialog, with the
                        // password not hashed; authenticationOK reads them back.
                        appPreferences.updateUsernamePassword(username, password);

                        String main_url = Screen.getLoginUrl();
                        if (!"ibew965v26".equalsIgnoreCase("PIIERS")) {
                            main_url = main_url.substring(0, main_url.indexOf("/index.cfm?"));
                        }
                        if (!main_url.contains("https")) {
                            main_url = main_url.replace("http", "https");
                        }
                        // passwordEncrypted is the MD5 hash in the default branch, the raw
                        // password in two branches, and an empty string in the rest.
                        main_url += "/app/user.cfm?action=applogin&username=" + username.trim() + "&password=" + passwordEncrypted.trim();
                        String user_info = NetUtils.executeGetRequest(main_url);
                        if (user_info != null) {
                            // "|3.0" anywhere in the user info marks an admin, and anything else a
                            // member. A null reply is retried once, and if both attempts fail the
                            // stored level is left unchanged.
                            if (user_info.contains("|3.0")) {
                                appPreferences.updateSecurityLevel("admin");
                            } else {
                                appPreferences.updateSecurityLevel("member");
                            }
                        } else {
                            user_info = NetUtils.executeGetRequest(main_url);
                            if (user_info != null) {
                                if (user_info.contains("|3.0")) {
                                    appPreferences.updateSecurityLevel("admin");
                                } else {
                                    appPreferences.updateSecurityLevel("member");
                                }
                            }
                        }

                        // Success is reported even when both user info lookups fail.
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread after message 1. It depends on checkForAuthentication having saved
     * the credentials before sending that message.
     */
    private void authenticationOK() {
        AppPreferences appPreferences = new AppPreferences(this);
        tryLoadingUrl(appPreferences.getUsername(), appPreferences.getPassword());
    }

    /**
     * The first failure re-prompts. The second and later ones overwrite url with the
     * forgot-password page, so a later tryLoadingUrl would build on that address.
     */
    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();

        nbrAttempts++;
        if (nbrAttempts > 1) {
            url = Screen.getForgotPasswordUrl();
            binding.webview.loadUrl(url);
        } else {
            promptForCredentials();
        }
    }

    /**
     * Covers a network failure with no response; unlike a wrong password, it never counts toward
     * the attempt limit.
     */
    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * ACTION_SENDTO with mailto data offers only email apps; when none exists, startActivity
     * throws and a toast explains it.
     */
    private void startEmail(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call, so no
     * call permission is involved.
     */
    private void callPhone(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no dialer application found", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Applies the same history-first rule as the dispatcher callback registered in onCreate.
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches the page with Jsoup on a worker thread, because network calls are not allowed on the
     * main thread. It takes the inner HTML of the first h1, drops its first four characters and
     * saves the rest as the emergency contact number; for example, an h1 of "ABCD5550100" saves
     * "5550100". Any failure, such as no h1, text shorter than four characters or a network error,
     * sends 200, which finishes the activity without a result.
     */
    private void scrapForPhone(final String url) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Document document = Jsoup.connect(url).get();
                    Elements elements = document.select("h1");
                    Element element = elements.get(0);

                    String phone = element.html();
                    AppPreferences appPreferences = new AppPreferences(WebViewActivity.this);
                    appPreferences.setEmergencyContactNumber(phone.substring(4));

                    handler.sendEmptyMessage(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(200);
                }
            }
        }.start();
    }

    /**
     * RESULT_OK tells the caller that a number was stored before the activity closes.
     */
    private void phoneNumberScraped() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so messages from the worker threads run their UI work there. Every message first
     * hides the progress bar, then dispatches on its code: 1, 2 and 3 come from
     * checkForAuthentication, 100 and 200 from scrapForPhone.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            binding.pBar.setVisibility(View.GONE);
            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            } else if (msg.what == 100) {
                phoneNumberScraped();
            } else if (msg.what == 200) {
                finish();
            }
        }
    };

    /**
     * Base-class hooks: data is always reported present, with no background file and nothing to
     * set up.
     */
    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected void setupData(String fileName) {
    }

    /**
     * Back button for document views: it steps back in history and clears the cache, or finishes
     * the activity when there is no history.
     */
    public void onBack(View view) {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
            binding.webview.clearCache(true);
        } else {
            finish();
        }
    }

    /**
     * Prints whatever the WebView currently shows, including viewer pages, through the system
     * print service; the job name comes from the project_id string.
     */
    public void onPrint(View view) {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = binding.webview.createPrintDocumentAdapter();
        String jobName = getString(R.string.project_id) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    // OneSignal
    private AsyncTask<Void, Void, String> setRegid = new AsyncTask<Void, Void, String>() {
        // Requests authenticatedUrlforOneSignal once and closes the response unread. It returns
        // that URL, or null on any failure. Being an AsyncTask instance, it runs only once per
        // activity instance.
        @Override
        protected String doInBackground(Void... voids) {
            String authenticatedUrl = "";
            try {
                authenticatedUrl = authenticatedUrlforOneSignal;
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(authenticatedUrl).build();
                client.newCall(request).execute().close();
                if (regID.length() > 0) {
                    if (!regID.isEmpty()) {
                    }
                }
            } catch (Exception e) {
                e.toString();
                return null;
            }
            return authenticatedUrl;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
        }
    };

    /**
     * Fetches the user's info with the MD5-hashed stored password and returns the text from the
     * last '|' onward. For example, "a|b|Executive" yields "|Executive", which onPostExecute
     * passes to handleMemberInfo on the main thread.
     */
    private AsyncTask<Void, Void, String> getMemberInfo = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            String userUrlFormat = "https://www.union-portal.example/app/user.cfm?action=applogin&username=%s&password=%s";
            String userUrl = String.format(userUrlFormat, appPreferences.getUsername(), StringUtils.getMD5(appPreferences.getPassword()));
            String results = NetUtils.executeGetRequest(userUrl);
            int pos = results.lastIndexOf('|');
            return results.substring(pos);
        }

        @Override
        protected void onPostExecute(String member_info) {
            super.onPostExecute(member_info);
            handleMemberInfo(member_info);
        }
    };

    /**
     * Loads url for executive board members; everyone else gets a toast and the member page,
     * logged in with the hashed stored password. The leading '|' from getMemberInfo puts the match
     * at index 1 or later, so "|executive" passes the > 0 test.
     */
    private void handleMemberInfo(String memberInfo) {
        String memberPageFormat;
        AppPreferences appPreferences;

        if (memberInfo.toLowerCase().indexOf("executive") > 0) {
            binding.webview.loadUrl(url);
        } else {
            Toast.makeText(this, "Sorry, Only Members of the Executive Board can access the Google Drive.", Toast.LENGTH_LONG).show();

            memberPageFormat = "https://www.union-portal.example/index_app.cfm/zone=/quamelia/member_main.cfm?action=applogin&username=%s&password=%s";
            appPreferences = new AppPreferences(getApplicationContext());
            String memberPageUrl = String.format(memberPageFormat, appPreferences.getUsername(), StringUtils.getMD5(appPreferences.getPassword()));
            binding.webview.loadUrl(memberPageUrl);
        }

    }

    // Fetches the session ID used by SID= pages
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        // Stores the whole response body as the SID and returns it. Null is returned on any
        // failure, leaving the stored SID unchanged, and onPostExecute then skips the subtitle.
        @Override
        protected String doInBackground(String... strings) {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            String responseBody = null;

            try {
                String url = strings[0];
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                Response response = client.newCall(request).execute();
                responseBody = response.body().string();
                appPreferences.setSID(responseBody);
                return responseBody;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if (str != null) {
                getSupportActionBar().setSubtitle("SID: " + str);
            }
        }
    };

    private String getEncodedUrl(String url) {
        return "https://drive.google.com/viewer?url=" + encodeUrlComponent(url);
    }

    /**
     * Form encoding, so spaces become "+" and reserved characters become %XX escapes. UTF-8 is
     * always available, and in the catch branch the input would be returned unencoded.
     */
    private String encodeUrlComponent(String component) {
        try {
            return URLEncoder.encode(component, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to encode URL component", e);
            return component;
        }
    }
}
