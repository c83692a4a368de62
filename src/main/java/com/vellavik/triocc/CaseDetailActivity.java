/*
 * Shows one case (task, call or in-person visit) in a WebView, built by filling an HTML template
 * from raw resources with case fields, user labels, document links and an optional map. Link taps
 * go through MyWebViewClient: map links open a maps URL, file links are shown in the WebView,
 * handed to another app through the FileProvider, or downloaded first behind a progress dialog,
 * tel links start an ACTION_VIEW intent, and other links load in the page once. The static theOne,
 * ringProgressDialog and doRefresh let the static downloadComplete reach the live activity; theOne
 * is set in onCreate and cleared in onDestroy. backIsBack and webLoadPending record whether the
 * page shows something other than the template, so Back reloads the template instead of finishing.
 */
package com.vellavik.triocc;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

public class CaseDetailActivity extends AppCompatActivity
{
    /**
     * Loaded in onCreate from the visit id; read by the template builder, the options menu and the
     * label screen.
     */
    private CaseInfo caseInfo;
    /**
     * Visit id from the "visit" extra; also sent back as the result code when the case is booked.
     */
    private int visit = 0;
    /**
     * Nonzero (from the "bookable" extra) makes onCreateOptionsMenu show the booking menu.
     */
    private int bookable = 0;
    static CaseDetailActivity theOne;
    private WebView webView;
    /**
     * True while the WebView shows a page other than the template; Back and Up then reload the
     * template instead of leaving.
     */
    private Boolean backIsBack = false;
    /**
     * True after one ordinary link was loaded into the WebView; while set, the next ordinary link
     * is sent to another app instead.
     */
    private Boolean webLoadPending = false;

    /**
     * Shown while a document downloads; downloadComplete and onDestroy cancel and clear it.
     */
    static ProgressDialog ringProgressDialog = null;
    /**
     * Set before an external viewer is launched so onResume rebuilds the page once on return.
     */
    static Boolean doRefresh = false;

    private int wantedColor = 0xFFFF00FF;

    static final String TAG = "CaseDetailActivity";

    /**
     * Reads the raw resource line by line, ending every line with "\n"; on an IOException it
     * returns whatever was read so far.
     */
    public String LoadText(int resId)
    {

        InputStream inputStream = getResources().openRawResource(resId);

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String read;
        String src="";

        try
        {
            while ((read = in.readLine()) != null)
            {
                src += read + "\n";
            }
            inputStream.close();
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return src;
    }

    /**
     * Reads a whole file, ending each line with the platform line separator; an IOException goes
     * to the caller.
     */
    String readFile(String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader (fileName));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        while( ( line = reader.readLine() ) != null ) {
            stringBuilder.append( line );
            stringBuilder.append( ls );
        }
        reader.close();

        return stringBuilder.toString();
    }

    //////////////////////////////////////
    // Docs support functions
    static void copyStreams(InputStream from, OutputStream to)
    {
        // Copies in 1 KB chunks. With a null target it returns at once and leaves the source open.
        // Read or write errors are swallowed; the target is still flushed and closed, while the
        // source is closed only when the copy runs to the end.
        if(to == null) return;

        byte[] buf = new byte[1024];

        int len;
        try
        {
            while ((len = from.read(buf)) != -1)
                to.write(buf, 0, len);
            from.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            to.flush();
            to.close();
        }
        catch (Exception e)
        {
        }
    }

    static void copyBuiltin(Context ctx, String builtIn)
    {
        // Only the text before the first dot names the raw resource, so "logo.png" reads resource
        // "logo" and is written to the asset path of "logo.png".
        String parts[] = builtIn.split("\\.");

        int resID = ctx.getResources().getIdentifier(parts[0], "raw", ctx.getPackageName());

        InputStream from = ctx.getResources().openRawResource(resID);

        try
        {
            // copyStreams closes both streams on success; if the output cannot be opened, the
            // handler below closes the source.
            copyStreams(from, new FileOutputStream(MainActivity.getAssetPath(builtIn)));
            Log.i(TAG, "Copied builtin resource " + builtIn);
        }
        catch (Exception e)
        {
            Log.i(TAG, "Failed to copy builtin resource " + builtIn);
            try
            {
                from.close();
            }
            catch (IOException ce)
            {
            }
        }
    }

    private static final String PDF_MIME_TYPE = "application/pdf";
    private static final String MOV_MIME_TYPE = "video/quicktime";
    private static final String DOCX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    // The manifest's FileProvider, which hands the downloaded documents to other apps.
    static final String FILE_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

    /**
     * Lowercases and uses a substring test in the order pdf, mov, docx, so "Report.PDF" gives
     * application/pdf. Any other name gives null, which callers treat as having no external
     * viewer.
     */
    static String getMimeType(String fname)
    {
        fname = fname.toLowerCase();
        if(fname.contains(".pdf"))
        {
            return PDF_MIME_TYPE;
        }
        else
        if(fname.contains(".mov"))
        {
            return MOV_MIME_TYPE;
        }
        else
        if(fname.contains(".docx"))
        {
            return DOCX_MIME_TYPE;
        }

        return null;
    }

    /**
     * Builds the same ACTION_VIEW intent viewTheDoc will send, for the file's place in the app's
     * external Downloads dir, and reports whether any installed activity can handle it.
     */
    public Boolean externalSupport(String fname)
    {
        String mimeType = getMimeType(fname);
        if(mimeType == null) return false;

        Intent target = new Intent(Intent.ACTION_VIEW);
        File file = new File(theOne.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fname);
        Uri uri = FileProvider.getUriForFile(theOne, FILE_AUTHORITY, file);

        target.setDataAndType(uri, mimeType);

        if(theOne.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
            return true;

        return false;
    }

    /**
     * Types the WebView can display itself; as the test is a substring match, ".tif" already
     * covers ".tiff".
     */
    static Boolean nativeSupport(String fname)
    {
        fname = fname.toLowerCase();
        if(fname.contains(".jpg") ||
                fname.contains(".png") ||
                fname.contains(".svg") ||
                fname.contains(".gif") ||
                fname.contains(".txt") ||
                fname.contains(".log") ||
                fname.contains(".tif") ||
                fname.contains(".tiff"))
            return true;

        return false;
    }

    /**
     * Copies the document from the asset dir into the app's external Downloads dir, which the
     * FileProvider can share, then starts a viewer with a content URI. A name with no known MIME
     * type returns before anything is copied.
     */
    public static void viewTheDoc(Context ctx, String fname)
    {
        String src = MainActivity.getAssetPath(fname);

        String cachePath = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + fname;

        Log.i(TAG, "getFilesDir: " +  ctx.getFilesDir());
        Log.i(TAG, "getExternalFilesDir: " +  ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

        String type = getMimeType(fname);
        if(type == null) return;

        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = new FileInputStream(src);

            // Opening the output replaces any copy left there earlier.
            out = new FileOutputStream(cachePath);

            // copyStreams closes both streams, so the references are cleared; the cleanup below
            // then only closes a stream left open when opening the other one failed.
            copyStreams(in, out);

            in = null;
            out = null;
        }
        catch (Exception e)
        {
        }
        try
        {
            if (in != null) in.close();
            if (out != null) out.close();
        }
        catch (Exception e)
        {
        }

        File cache = new File(cachePath);
        // The viewer is only started when the cache file exists; otherwise a toast reports it.
        if (cache.exists())
        {
            Uri uri = FileProvider.getUriForFile(ctx, FILE_AUTHORITY, cache);
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(uri, type);
            // The read grant lets the receiving app open the content URI without its own storage
            // access.
            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try
            {
                ctx.startActivity(target);
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(ctx, "No Application available to view file", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(ctx, "Failed to find target file", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog is dismissed first, even when the activity is already gone. Native types are
     * navigated to inside the WebView, reloading the template if that fails; other types go to an
     * external viewer, with doRefresh set so the page is rebuilt on return.
     */
    public static void downloadComplete(String fname)
    {
        if(ringProgressDialog != null)
        {
            ringProgressDialog.cancel();
            ringProgressDialog = null;
        }

        if(theOne == null || fname == null) return;

        if(nativeSupport(fname))
        {
            if(!theOne.openNative(fname))
            {
                theOne.reloadTemplate();
            }
        }
        else
        {
            doRefresh = true;
            viewTheDoc(theOne, fname);
        }
    }

    /**
     * Navigates the WebView by script; the name resolves against the asset-dir base URL set in
     * reloadTemplate. Returns true when there is no WebView, and false only if the call throws.
     */
    Boolean openNative(String fname)
    {
        if(webView != null)
        {
            String js = "document.location = '" + fname + "'";
            try
            {
                Log.i(TAG, "Executing " + js);
                webView.evaluateJavascript(js, null);
            }
            catch (Exception e)
            {
                Log.i(TAG, "Execute failed");
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the curtask template for jobClass "task" and curcall for everything else. Any
     * exception while filling it leaves the page as "<body>ERROR</body>". The base URL makes
     * relative document links resolve to file URLs in the asset dir, which the WebViewClient's
     * file branch then handles.
     */
    void reloadTemplate()
    {
        if (webView != null)
        {
            String body = "<body>ERROR</body>";

            try
            {
                String template = caseInfo.jobClass.equals("task") ? LoadText(R.raw.curtask) : LoadText(R.raw.curcall);
                body = replaceTokens(template);
            } catch (Exception e)
            {
            }

            String baseURL = "file://" + MainActivity.getAssetDir() + "/";

            Log.i(TAG, "Loading page with base " + baseURL);
            webView.loadDataWithBaseURL(baseURL, body, "text/html", "UTF-8", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_detail);

        // Set early so the static download callback and externalSupport can reach this instance.
        theOne = this;

        caseInfo = null;

        Intent intent = getIntent();
        bookable = intent.getIntExtra("bookable", 0);
        visit = intent.getIntExtra("visit", 0);
        if (visit > 0)
        {
            caseInfo = CaseInfo.getCaseInfo(visit);
        }

        // The title follows jobClass: "task", "irl", or the call title for any other value.
        if(caseInfo.jobClass.equals("task"))
        {
            getSupportActionBar().setTitle(getString(R.string.TitleTask));
        }
        else
        if(caseInfo.jobClass.equals("irl"))
        {
            getSupportActionBar().setTitle(getString(R.string.TitleIRL));
        }
        else
        {
            getSupportActionBar().setTitle(getString(R.string.TitleCall));
        }

        getSupportActionBar().setSubtitle("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView)findViewById(R.id.webView1);
        if(webView != null)
        {
            WebSettings webSettings = webView.getSettings();
            // Scripts are needed for the template's map code and for openNative's
            // evaluateJavascript.
            webSettings.setJavaScriptEnabled(true);
            // File access lets the page load images and documents from the asset-dir base URL.
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            webView.setWebViewClient(new MyWebViewClient());

            webView.setWebChromeClient(new WebChromeClient());

            webView.setBackgroundColor(Color.parseColor("#FFEEEEEE"));
        }

        reloadTemplate();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        TrioCCApp.setActive(true);
        Log.i(TAG, "onResume");

        // The flag is cleared before reloading so the rebuild happens once per return from a
        // viewer.
        if(doRefresh)
        {
            doRefresh = false;
            reloadTemplate();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // With theOne cleared, a later downloadComplete only dismisses the dialog and does nothing
        // else.
        theOne = null;
        if(ringProgressDialog != null)
        {
            ringProgressDialog.cancel();
            ringProgressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the Up button: leave the sub-page first, finish only from the template.
        if(backIsBack)
        {
            backIsBack = false;
            webLoadPending = false;
            reloadTemplate();
        }
        else
        {
            finish();
        }
    }

    /**
     * Checks the scheme in a fixed order: mapdir, file, tel, then every other link.
     */
    public class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.i(TAG, "Check link " + url + " " + Uri.parse(url).getScheme());
            if (Uri.parse(url).getScheme().equals("mapdir"))
            {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                String coord = url.substring("mapdir://".length());
                coord = coord.replace("'", "");
                coord = coord.replace(" ", "+");

                String href;

                // A leading '*' means a plain address search instead of directions
                if(coord.length() > 1 && coord.substring(0,1).equals("*"))
                {
                    href = "http://maps.google.com/maps?q=" + coord.substring(1);
                }
                else
                {
                    href = "http://maps.google.com/maps?saddr=current+location&daddr=" + coord;
                }

                Log.i(TAG, "Check mapdir " +  href);
                intent.setData(Uri.parse((href)));
                startActivity(intent);
                return true;
            }

            if (Uri.parse(url).getScheme().equals("file")) // View file
            {
                // Only the last path segment is kept, so the file is always looked up directly in
                // the asset dir.
                String fname = Uri.parse(url).getLastPathSegment();
                String href = fname;

                Log.i(TAG, "Check file " + href);
                String filePath = MainActivity.getAssetPath(href);
                File fil = new File(filePath);

                MainActivity.listAssets();

                // Supported means displayable in the WebView or openable by some installed app.
                Boolean supported = nativeSupport(href);
                supported = (externalSupport(href) || supported);

                // Unsupported types get a toast; supported but absent files start a download;
                // present native files return false so the WebView loads them itself; present
                // external files go to viewTheDoc.
                if(!supported)
                {
                    Toast.makeText(theOne, "No Application available to view " + href, Toast.LENGTH_LONG).show();
                }
                else
                if(!fil.exists())
                {
                    QueueListActivity.startLoadingDoc(fname, 'D');
                    ringProgressDialog = ProgressDialog.show(theOne, "Please wait ...", "Downloading File ...", true);
                    // Cancelable so the user can stop waiting; downloadComplete cancels it as
                    // well.
                    ringProgressDialog.setCancelable(true);
                }
                else
                if(nativeSupport(href))
                {
                    Log.i(TAG, "Native support for " + fname);
                    backIsBack = true;
                    return false;
                }
                else
                if(externalSupport(href))
                {
                    viewTheDoc(theOne, fname);
                }
                return true;
            }

            if (Uri.parse(url).getScheme().equals("tel"))  // Phone
            {
                // The page itself is unchanged, so both navigation flags are reset.
                backIsBack = false;
                webLoadPending = false;
                Log.i(TAG, "Start new activity for " + url + " " + Uri.parse(url).getScheme());
                Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(target);
                return true;
            }
            else
            if(!webLoadPending)
            {
                webView.loadUrl(url);
                backIsBack = true;
                webLoadPending = true;
                return true;
            }
            else
            {
                backIsBack = false;
                webLoadPending = false;
                Log.i(TAG, "Start new activity for " + url + " " + Uri.parse(url).getScheme());
                Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(target);
                return true;
            }
        }
    }

    /////////////////////////////////////////////////////////
    // HTML page building support functions
    String addHtmlDocRow(int i, String name, String path, String sizestr)
    {
        int size = 0;
        String col = "";
        String head = "";
        if(i == 0) head = getString(R.string.Documents) + ":";

        if(sizestr.length() > 0)
        {
            try
            {
                size = Integer.parseInt(sizestr);
            } catch (Exception e)
            {
            }
        }

        if(!path.contains(":"))
        {
            if(!new File(MainActivity.getAssetPath(path)).exists())
            {
                col = "style=\"color:red\"";
            }
        }

        if(size > 128*1024)
            return "<tr><td>" + head + "</td><td>&bull; <a href=\"" +
                    TextUtils.htmlEncode(path) + "\""+ col +">" + TextUtils.htmlEncode(name) + " [" + size / 1024 + "kB]" + "</a></td></tr>\n";
        else
            return "<tr><td>" + head + "</td><td>&bull; <a href=\"" +
                    TextUtils.htmlEncode(path) + "\""+ col +">" + TextUtils.htmlEncode(name) + " " + "</a></td></tr>\n";
    }

    String buildDocsHtml(String doc)
    {
        int nDocs = 0;
        String out = "";

        // Rows are separated by '|' and each is "name:size:path"; rows with fewer than three
        // fields are skipped.
        String docRows[] = doc.split("\\|");

        for (int i = 0; i < docRows.length; i++)
        {
            String row[] = docRows[i].split(":");

            if (row.length < 3) continue;

            if(row.length > 3) row[2] = docRows[i].split(":", 3)[2];

            out += addHtmlDocRow(nDocs, row[0], row[2], row[1]);

            // Counts only rows emitted, so the heading lands on the first valid row.
            nDocs++;
        }

        return out;
    }

    /**
     * Text over 64 characters goes into a read-only textarea 60px high; shorter text is inline
     * with newlines turned into <br>. Both parts are HTML-encoded; "%%" in the format gives a
     * literal '%'.
     */
    private String makeFlexLabelRow(String label, String text)
    {
        String out;
        if(text.length() > 64)
        {
            out = String.format("<tr><td>%s:</td><td><textarea readonly style=\"height:60px;width:100%%;font-family: Tahoma, sans-serif;font-size:16px\" rows=\"2\">%s</textarea></td></tr>\n", TextUtils.htmlEncode(label), TextUtils.htmlEncode(text));
        }
        else
            out = String.format("<tr><td>%s:</td><td>%s</td></tr>\n", TextUtils.htmlEncode(label), TextUtils.htmlEncode(text).replace("\n", "<br>"));

        return out;
    }

    /**
     * Symbols from fullInfo are replaced first, then "#0A"/"#0a" become newlines and "#23" becomes
     * '#'. Doing "#23" last keeps "#230A" as the literal text "#0A" instead of a newline.
     */
    private String unEscape(String text)
    {
        String out = xtag.replaceSymbols(text, caseInfo.fullInfo);
        out = out.replace("#0A", "\n").replace("#0a", "\n");
        out = out.replace("#23", "#");
        return out;
    }

    private String buildUserLabels(String userlabs)
    {
        String out = "";
        // Input format example: app.sep=black;app.txt=textlabel|Vald text#0A2:a sak#0A3:b sak;
        String tuple[] = userlabs.split(";");
        for (int i = 0; i < tuple.length; i++)
        {

            String element[] = tuple[i].split("\\=", 2);
            if (element.length < 2) continue;

            if (element[1].length() < 3) continue;
            String varname = element[0];

            if(varname.length() <= 3 || !varname.substring(0,4).equals("app.")) continue;

            String values[] = element[1].split("\\|");
            if (values.length < 1) continue;

            varname = varname.substring(4);
            String value = values[0];

            String desc;
            if(values.length > 1)
                desc = values[1];
            else
                desc = "";

            // A "sep" row draws a black or red rule for those values and an empty row otherwise.
            if(varname.equals("sep"))
            {
                if(value.equals("black"))
                    out += "<tr><td colspan=\"2\" style=\"border-top:1px solid black\"></td></tr>\n";
                else
                if(value.equals("red"))
                    out += "<tr><td colspan=\"2\" style=\"border-top:1px solid red\"></td></tr>\n";
                else
                    out += "<tr><td colspan=\"2\"></td></tr>\n";
            }
            else
            if(varname.equals("tel"))
            {
                // The value is the label and desc the number; spaces are removed only in the link,
                // while the shown number keeps them.
                String call = desc.replace(" ", ""); // Remove spaces for valid link

                out += String.format("<tr><td>%s:</td><td><a href=\"tel:%s\">%s</a></td></tr>\n",
                        TextUtils.htmlEncode(value), TextUtils.htmlEncode(call), TextUtils.htmlEncode(desc));
            }
            else
            if(varname.equals("txt"))
            {
                // Label and text both get symbol and escape replacement.
                out += makeFlexLabelRow(unEscape(value), unEscape(desc));
            }
            else
            if(varname.equals("map"))
            {
                // With one part only, that part is the address and the label is fixed to "Adress".
                if(values.length <= 1)
                {
                    value = "Adress";
                    desc = values[0];
                }
                out += addAddressRow(value, desc);
            }
            else
            if(varname.equals("img"))
            {
                // desc is the image source; an optional third part is the link target, otherwise
                // the image links to itself.
                String link = desc;
                if(values.length > 2)
                    link = values[2];

                out += String.format("<tr><td>%s:</td><td><a href=\"%s\"><img style=\"height:110px;border-radius:5px\" src=\"%s\"></a></td></tr>\n", TextUtils.htmlEncode(value), TextUtils.htmlEncode(link), TextUtils.htmlEncode(desc));
            }
        }

        return out;
    }

    /**
     * Fills every {...} placeholder of the template. The customer falls back from d.name to cust
     * to the number shown as ano; the map key, automap script, body row, user labels and document
     * list are added last.
     */
    private String replaceTokens(String template)
    {
        DateFormat df = DateFormat.getDateTimeInstance();

        long lnow = System.currentTimeMillis()/1000;
        // arrivalTime is in epoch seconds; a case that arrived 1000 seconds ago gives waitTime
        // 1000, which CaseInfo.formatTime renders.
        int waitTime = (int)(lnow - caseInfo.arrivalTime);

        String cust = "";
        String ano = "";

        template = template.replace("{CT_TaskNo}", MainActivity.mainContext.getString(R.string.CT_TaskNo));
        template = template.replace("{CT_Descr}", MainActivity.mainContext.getString(R.string.CT_Descr));
        template = template.replace("{CT_ArrTime}", MainActivity.mainContext.getString(R.string.CT_ArrTime));
        template = template.replace("{CT_WaitTime}", MainActivity.mainContext.getString(R.string.CT_WaitTime));
        template = template.replace("{CT_TaskBody}", MainActivity.mainContext.getString(R.string.CT_TaskBody));
        template = template.replace("{CT_Customer}", MainActivity.mainContext.getString(R.string.CT_Customer));

        if(caseInfo.jobClass.equals("irl"))
        {
            // In-person visits show "ticket - name", or only the ticket number when no name is
            // stored.
            int ticket = xtag.intOrDefault(caseInfo.fullInfo, "qticket", 0);
            String name = xtag.stringOrDefault(caseInfo.fullInfo, "d.name", "");
            if(name.length() > 0)
                ano = String.format("%d - %s", ticket, name);
            else
                ano = String.format("%d", ticket);

            template = template.replace("{ano}", TextUtils.htmlEncode(ano));
            template = template.replace("{CT_Phone}", MainActivity.mainContext.getString(R.string.CT_Visitor));
        }
        else
        {
            template = template.replace("{CT_Phone}", MainActivity.mainContext.getString(R.string.CT_Phone));

            // Other cases prefer cmb over ano when it is non-empty.
            ano = caseInfo.cmb.length() > 0 ? caseInfo.cmb : caseInfo.ano;
            ano = CaseInfo.stripASpace(ano);
            template = template.replace("{ano}", TextUtils.htmlEncode(ano));
        }

        template = template.replace("{visit}", caseInfo.visit + "");
        template = template.replace("{subj}", TextUtils.htmlEncode(caseInfo.subject));
        // Seconds are turned into milliseconds for Date.
        Date date = new Date(caseInfo.arrivalTime * 1000);
        template = template.replace("{arrtime}", df.format(date));
        template = template.replace("{waittime}", CaseInfo.formatTime(waitTime) + "");

        String body = caseInfo.body;
        if(body.length() > 0)
            template = template.replace("{body}", makeFlexLabelRow(getString(R.string.CT_TaskBody), unEscape(body)));
        else
            template = template.replace("{body}", "");

        cust = xtag.stringOrDefault(caseInfo.fullInfo, "d.name", "");
        if(cust.length() == 0)
        {
            cust = xtag.stringOrDefault(caseInfo.fullInfo, "cust", "");
        }
        if(cust.length() == 0)
        {
            cust = ano;
        }

        template = template.replace("{cust}", TextUtils.htmlEncode(cust));

        template = template.replace("{userlabels}", buildUserLabels(caseInfo.fullInfo));

        String gps = caseInfo.gps;
        String key = UserStatus.mapKey;
        // A non-empty key becomes a "key=...&" URL fragment; an empty one leaves {mapkey} blank.
        if(key.length() > 0)
        {
            key = "key=" + key + "&";
        }

        if(gps.length() > 0)
        {
            // gps is inserted as raw constructor arguments, so it must read "lat,lng".
            template = template.replace("{automap}", "var autoMap = new google.maps.LatLng(" + gps + ")");
        }
        else
        {
            template = template.replace("{automap}", "");
        }

        template = template.replace("{mapkey}", key);

        String docList = caseInfo.docs;

        if(docList.length() > 0)
            docList = buildDocsHtml(docList);
        else
            docList = "";

        if(gps.length() > 0)
        {
            // With documents already listed the route row uses index 1 and gets no heading; alone
            // it becomes the headed first row. Its path contains ':', so no file check is made and
            // a tap reaches the mapdir branch.
            docList += addHtmlDocRow((docList.length() > 0) ? 1 : 0, "Vägbeskrivning", "mapdir://" + gps, "");

        }

        template = template.replace("{doclist}", docList);

        return template;
    }

    private String addAddressRow(String label, String addr)
    {
        // The '*' prefix makes the mapdir handler run an address search instead of directions.
        String href = "mapdir://*" + addr;
        return "<tr><td>" + TextUtils.htmlEncode(label) + ":</td>" + "<td><a href='" + TextUtils.htmlEncode(href) + "')\">" + TextUtils.htmlEncode(addr) + "</a></td></tr>\n";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if(bookable > 0)
        {
            getMenuInflater().inflate(R.menu.menu_case_detail, menu);
        }
        else
        if(caseInfo.visit == UserStatus.currentVisit)
        {
            if((caseInfo.tagCtrl & 3) != 0)
            {
                if(UserStatus.hasTagSupport())
                    getMenuInflater().inflate(R.menu.menu_case_active, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Booking finishes with the visit id as the result code.
        if (id == R.id.action_book) {
            this.setResult(visit, null);
            finish();
            return true;
        }
        else
        if (id == android.R.id.home) { // Back button
            // Up matches Back: a sub-page reloads the template; from the template it cancels the
            // result and finishes.
            if(backIsBack)
            {
                backIsBack = false;
                webLoadPending = false;
                reloadTemplate();
            }
            else
            {
                this.setResult(RESULT_CANCELED, null);
                MainActivity.clickFeedback();
                finish();
            }
            return true;
        }
        else
        if (id == R.id.action_label) {
            Intent target = new Intent(this, CaseLabelActivity.class);
            target.putExtra("visit", caseInfo.visit);
            // Request code 500; onActivityResult ignores the request code and result.
            startActivityForResult(target, 500);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Plays the reverse slide and rebuilds the options menu so onCreateOptionsMenu runs again
        // with current state.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        invalidateOptionsMenu();
        MainActivity.selectActionTitles();
    }
}
