/*
 * Opens WebViewActivity with "url" and "title" extras and checks through Robolectric's WebView
 * shadow what it loads, which buttons it shows and which intents it starts. open returns the
 * WebViewClient and the tests call its methods by hand, as a real WebView would when a link is
 * tapped or an SSL error occurs. The tests expect PDFs to go to the Drive viewer and Office files
 * to the Docs viewer with the URL encoded into the query. They also expect mailto, tel and app
 * schemes to leave as intents, SSL errors to get a dialog and a file chooser to return the picked
 * URI to the page's callback.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// The in-app browser: documents, links to other apps, SSL errors and file choosers
public class WebViewActivityTest extends StandInTestBase {
    /**
     * Both fields are set by open, so each test calls it before touching them.
     */
    private WebViewActivity browser;
    private WebView webView;

    private WebViewClient open(String url) {
        browser = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", url).putExtra("title", "Page")).setup().get();
        webView = browser.findViewById(R.id.webview);
        // The client is the one the activity installed on its WebView during setup; the tests call
        // it to simulate link taps.
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void documentsLoadThroughOnlineViewersWithBackAndPrintButtons() {
        WebViewClient client = open("https://union.example/minutes.pdf");
        // The starting PDF is loaded through the Drive viewer with the whole address encoded, ":"
        // as %3A and "/" as %2F.
        assertEquals("https://drive.google.com/viewer?url=https%3A%2F%2Funion.example%2Fminutes.pdf", shadowOf(webView).getLastLoadedUrl());
        View back = browser.findViewById(R.id.back);
        View print = browser.findViewById(R.id.print);
        // On the first page the back button is hidden.
        assertEquals(View.INVISIBLE, back.getVisibility());

        // true means the activity handled the link itself; a .docx is sent to the Docs viewer with
        // embedded=true, a different viewer from the PDF one.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://union.example/bylaws.docx"));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Funion.example%2Fbylaws.docx", shadowOf(webView).getLastLoadedUrl());
        // After a document link has been handled, the back and print buttons are shown.
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, print.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://union.example/dues.xlsx"));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Funion.example%2Fdues.xlsx", shadowOf(webView).getLastLoadedUrl());
        // The upper-case .PDF still goes to the PDF viewer, so the extension is matched without
        // regard to case.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://union.example/agenda.PDF"));
        assertEquals("https://drive.google.com/viewer?url=https%3A%2F%2Funion.example%2Fagenda.PDF", shadowOf(webView).getLastLoadedUrl());

        // Printing is started on the page shown in the WebView.
        print.performClick();
        // Robolectric has no print service: PrintManager logs that it got the job
        assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size());
        // With history faked present, back calls goBack once; with it absent, the same button
        // finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        back.performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void linksToOtherAppsAreHandedOn() {
        // Only https, zoommtg and fb get an outside handler; mailto and tel are expected as
        // ACTION_SENDTO and ACTION_DIAL, which the assertions read straight from the started
        // intent.
        installViewer("https", "zoommtg", "fb");
        WebViewClient client = open("https://union.example/index.html");
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:steward@union.example"));
        // lastStarted clears the queue, so each assertion sees only the intent from the link just
        // tapped.
        Intent email = lastStarted();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:steward@union.example", email.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5559650911"));
        assertEquals(Intent.ACTION_DIAL, lastStarted().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "zoommtg://zoom.us/join?confno=123"));
        assertEquals("zoommtg://zoom.us/join?confno=123", lastStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "fb://page/965"));
        assertEquals("fb://page/965", lastStarted().getDataString());
        // Although the viewer claims https, a plain web page stays in the app and is loaded in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://union.example/next.html"));
        assertEquals("https://union.example/next.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sslErrorIsExplained() {
        open("https://union.example/index.html");
        // The handler overrides nothing, and the certificate's names and dates only fill in the
        // SslError; the expired-certificate code is what the expected message matches.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("union.example", "Example CA", new Date(), new Date()), "https://union.example/index.html"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SSL Certificate Error", shadowOf(dialog).getTitle().toString());
        assertEquals("The certificate has expired.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void fileChooserGetsThePickedFile() {
        open("https://union.example/upload.html");
        // A one-element array lets the lambda callback store the picked URIs where the test can
        // read them.
        Uri[][] picked = new Uri[1][];
        // The file chooser params are null, so the activity must open the chooser without reading
        // them.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null);
        // The chooser is started for a result from the browser activity, which is where the picked
        // file must come back.
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result goes to the activity's onActivityResult, which must turn the returned
        // intent's data into a one-element array for the page's callback.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/7")));
        assertEquals(Uri.parse("content://media/photo/7"), picked[0][0]);
    }
}
