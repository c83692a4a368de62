/*
 * Shows the privacy policy page in a web view. onCreate sets up the web view from the layout,
 * copies a built-in image from the raw resources into the app's asset directory, and then calls
 * reloadTemplate. reloadTemplate reads the HTML template with LoadText and fills its placeholders
 * from UserStatus.localPolicyHref. It then loads the page with a file base URL at that asset
 * directory, so relative references in the page resolve against the folder the image was copied
 * into.
 */
package com.vellavik.triocc;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrivacyActivity extends AppCompatActivity {
    static final String TAG = "PrivacyActivity";

    /**
     * Stays null if the layout has no such view; reloadTemplate then loads nothing.
     */
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        webView = findViewById(R.id.webView1);

        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new MyWebViewClient());

            webView.setWebChromeClient(new WebChromeClient());
            webView.setBackgroundColor(Color.parseColor("#FFEEEEEE"));
        }

        /* Force builtin resources to be ready */
        copyBuiltin(this, "englogo.png");

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        reloadTemplate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            MainActivity.clickFeedback();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the raw resource by the text before the first dot, so "englogo.png" splits into
     * "englogo" and "png" and resource "englogo" is read. The bytes are written under the full
     * file name at MainActivity.getAssetPath. A failed write is only logged.
     */
    void copyBuiltin(Context context, String fname) {
        // Resource name is the file name without extension
        String [] parts = fname.split("\\.");
        String basename = parts[0];

        // Look up the raw resource
        int id = context.getResources().getIdentifier(basename, "raw", context.getPackageName());
        InputStream in = context.getResources().openRawResource(id);

        try {
            FileOutputStream out = new FileOutputStream(MainActivity.getAssetPath(fname));
            CaseDetailActivity.copyStreams(in, out);

            Log.i(TAG, "Copied builtin resource " + fname);
        } catch (Exception e) {
            Log.i(TAG, "Failed to copy builtin resource " + fname);
        }
    }

    /* Performs a refresh of the template. Fills in data and pushes it to a web view renderer */
    void reloadTemplate() {
        // Shown only if reading or filling the template throws, because the catch below swallows
        // the exception and keeps this value.
        String html = "<body>ERROR</body>";

        if (webView != null) {
            /* First handle the privacy policy url, if defined */
            String ppHref = UserStatus.localPolicyHref;

            /* Read template from resource and fill it with variables */
            try {
                html = LoadText(R.raw.privacy_policy_sv);
                // A non-empty href sets {localdisp} to "block" and puts the href in place of
                // {privacy}. A null or empty href sets {localdisp} to "none" and leaves {privacy}
                // unreplaced.
                if (ppHref != null  &&  !ppHref.isEmpty())
                    html = html.replace("{localdisp}", "block").replace("{privacy}", ppHref);
                else
                    html = html.replace("{localdisp}", "none");
            } catch (Exception ignore) {}
            /* Now push content to web view */
            String baseUrl = "file://" + MainActivity.getAssetDir() + "/";
            Log.i(TAG, "Loading page with base " + baseUrl);
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Reads the resource line by line and appends "\n" after each line, so "a" and "b" give
     * "a\nb\n". On an IOException the trace is printed and the text read so far is returned.
     */
    public String LoadText(int fileResourceId) {
        InputStream inputStream = getResources().openRawResource(fileResourceId);

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String line, text = "";

        try {
            while ((line = bufferedReader.readLine()) != null) {
                text += line + "\n";
            }

            inputStream.close();
            bufferedReader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Set on the web view in onCreate.
     */
    public class MyWebViewClient extends WebViewClient {

        /* Logs the link and lets the web view load it itself */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.i(TAG, "Check link " + url + " " + Uri.parse(url).getScheme());

            return false;
        }
    }

}
