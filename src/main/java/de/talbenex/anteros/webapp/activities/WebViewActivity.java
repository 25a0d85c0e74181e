/*
 * Hosts a WebView that shows a web catalogue and links it to native screens: the options menu and
 * certain page links start other activities, PDF links go to an external viewer, and the back key
 * walks the page history. onCreate sets the layout, tries to install an HTTP response cache and
 * turns on remote debugging for debuggable builds. setWebView must then attach the view and its
 * client before setWebSettings, refreshPage or the back key can act on it. The firstLoad flag is
 * shared between onCreate and the client callbacks so that the progress bar appears only for the
 * first page.
 */
package de.talbenex.anteros.webapp.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.talbenex.anteros.webapp.activities.textar.R;
import de.talbenex.anteros.webapp.util.ConnectivityCheck;

import java.io.File;
import java.util.Locale;

public class WebViewActivity extends Activity {

    private WebView myWebView;
    private String baseUrl = "https://www.parts-catalog.example/bb/";
    private String customerUrl = "brand/";
    /**
     * Default language segment; getLanguage overwrites it with the device locale.
     */
    private String languageUrl = "na/";
    private ProgressBar progressBar;
    /**
     * True from onCreate until the first onPageFinished; onPageStarted shows the progress bar only
     * while it is set.
     */
    private boolean firstLoad;

    private WebSettings webSettings;
    private ConnectivityCheck connectivityCheck;
    private Toast toast;
    private int duration;
    /**
     * Application context stored in onCreate; checkNetwork passes it to showToast, which skips the
     * toast while it is still null.
     */
    private Context context;

    public String getBaseURL(){
        return this.baseUrl;
    }

    public String getCustomerURL(){
        return this.customerUrl;
    }

    public String getLanguageURL() {
        return languageUrl;
    }

    public WebView getWebView(){
        return this.myWebView;
    }

    public ProgressBar getProgressBar(){
        // Looked up lazily on first call; the WebViewClient callbacks also reassign this field on
        // each event.
        if (this.progressBar == null){
            this.progressBar = findViewById(R.id.progressBar1);
        }
        return this.progressBar;
    }

    public void getLanguage(){
        // Locale.toString joins language and country with an underscore, so a German device set to
        // Germany yields "de_DE/" and a language-only locale yields "de/".
        this.languageUrl = Locale.getDefault().toString() + "/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_web_view);
        enableHttpResponseCache();
        // WebView content debugging exists only from KitKat on, and the flag test limits it to
        // builds marked debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true); // enable Chrome Developer Tool
        }
        firstLoad = true;
    }

    /*
    BACK Button from Device Navigation Bar
    Navigates throughout the WebView History
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With page history, back goes one page back and consumes the key; without a WebView or
        // without history, the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (myWebView != null) {
                if (myWebView.canGoBack()) {
                    myWebView.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflates different Menu for WebViewActivity
        getMenuInflater().inflate(R.menu.navigation_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_application_search:
                goApplicationSearch();
                return true;

            case R.id.action_expert_search:
                goExpertSearch();
                return true;

            case R.id.action_barcode_scanner:
                goEANScanner();
                return true;

            case R.id.action_image_search:
                goImageSearch();
                return true;

            case R.id.action_news:
                goNews();
                return true;
            case R.id.action_reload:
                refreshPage();
                return true;

            case R.id.action_imprint:
                goImprint();
                return true;

            // Returning false for unknown ids lets the framework keep dispatching the selection.
            default:
                return false;
        }
    }

    /*
       Creates Intent and Starts new Activity
       Navigates to Imprint page
     */
    public boolean goImprint(){
        Intent i = new Intent(this, ImprintActivity.class);
        // Every screen here is started with request code 0, so a returned result cannot be told
        // apart by its code.
        startActivityForResult(i, 0);
        return true;
    }

    /*
        Navigates to Image Search
        Creates New Intent and Starts new Activity
     */
    public boolean goImageSearch(){
        Intent i = new Intent(this, ImageSearchActivity.class);
        startActivityForResult(i, 0);
        return true;
    }

    /*
        Navigates to EAN Scanner
        Creates New Intent and Starts new Activity
     */
    public boolean goEANScanner(){
        Intent i = new Intent(this, EANScannerActivity.class);
        startActivityForResult(i, 0);
        return true;
    }

    /*
        Navigates to Application Search
        Creates New Intent and Starts new Activity
     */
    public boolean goApplicationSearch(){
        Intent i = new Intent(this, ApplicationSearchActivity.class);
        startActivityForResult(i, 0);
        return true;
    }

    /*
        Navigates to Expert Search
     */
    public boolean goExpertSearch() {
        Intent i = new Intent(this, ExpertSearchActivity.class);
        startActivityForResult(i, 0);
        return true;
    }

    /*
        Navigate to News
     */
    public boolean goNews(){
        Intent i = new Intent(this, NPISearchActivity.class);
        startActivityForResult(i, 0);
        return true;
    }

    public boolean onClearBrowserCacheClick(View view) {
        if (view != null) {
            // Only the clicked view is null-checked; destroyView is true, so the activity's own
            // WebView is destroyed rather than just emptied.
            clearBrowserCache(this.myWebView, true);
            return true;
        } else {
            return false;
        }
    }

    /*
          Clears view and cache of the given WebView; when destroyView is set,
          also frees memory, clears history and destroys it.
          Returns false if the WebView is null.
     */
    public boolean clearBrowserCache(WebView view, boolean destroyView) {
        if (view != null) {
            //if view should be deleted
            if (destroyView) {
                view.clearView();
                view.clearCache(true);
                view.freeMemory();
                view.clearHistory();
                // destroy comes last because a destroyed WebView accepts no further calls.
                view.destroy();
                // if view should just be cleared
            } else {
                // Keeps the view alive and its history intact, which refreshPage needs in order to
                // reload afterwards.
                view.clearView();
                view.clearCache(true);
            }
        } else {
            return false;
        }
        return true;
    }

    /*
        Reload current Page that is in memory of WebView with No Cache!
     */
    public boolean refreshPage(){
        if (this.myWebView != null){
            //Deletes Cache
            clearBrowserCache(this.myWebView, false);
            // The cache is emptied before the network check, so it is cleared even when offline;
            // in that case no reload follows and checkNetwork shows the no-connection toast.
            if(checkNetwork()){
                //Reloads WebView
                this.myWebView.reload();
            }
        }
        // Returns true in every case, including when there is no WebView.
        return true;
    }

    public boolean setWebView(){
        this.myWebView = findViewById(R.id.webView1);
        this.myWebView.setWebChromeClient(new WebChromeClient());
        this.myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Suffix match only: a URL ending in "scanner.xhtml?app=1" opens image search, but
                // "scanner.xhtml?app=1&x=2" falls through and loads in the WebView.
                if (url.endsWith("scanner.xhtml?app=1")){
                    //Creates Intent and navigates User to Imagesearch
                    Intent i = new Intent(WebViewActivity.this, ImageSearchActivity.class);
                    startActivityForResult(i, 0);
                    return true;
                }
                else if (url.endsWith("barcode.xhtml?app=1")){
                    //Creates Intent and navigates User to EANScanner
                    Intent i = new Intent(WebViewActivity.this, EANScannerActivity.class);
                    startActivityForResult(i, 0);
                    return true;
                }
                else if (url.contains(".pdf")){
                    //Sets Intent to View for choosing Application
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    //Sets the link as data of the intent
                    intent.setData(Uri.parse(url));
                    // Any URL containing ".pdf", even inside its query, goes to another app; if
                    // none can open it the exception is dropped, and returning true still stops
                    // the WebView from loading it.
                    try {
                        //Starts intent in an external application
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        //Does nothing
                    }
                    return true;
                }
                else{
                    // False lets the WebView load the URL itself.
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar = findViewById(R.id.progressBar1);
                progressBar.setVisibility(View.GONE);
                // Clearing the flag makes every later page start hide the bar instead of showing
                // it.
                firstLoad = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar = findViewById(R.id.progressBar1);
                // An error hides the bar but leaves firstLoad set, so after a failed first load
                // the bar shows again on the next page start.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar = findViewById(R.id.progressBar1);
                if (firstLoad){
                    progressBar.setVisibility(View.VISIBLE);
                }else{
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        return true;
    }

    public boolean setWebSettings(){
        if (this.myWebView != null){
            this.webSettings = this.myWebView.getSettings();
            // Requires setWebView to have run first; otherwise myWebView is null and the method
            // returns false.
            this.webSettings.setJavaScriptEnabled(true);
        }else{
            return false;
        }
        return true;
    }

    public boolean showToast(Context context, String message){
        if (context == null || message == null){
            return false;
        }
        this.duration = Toast.LENGTH_LONG;
        // The toast always uses the application context; the context parameter is only checked for
        // null.
        this.toast = Toast.makeText(getApplicationContext(), message, this.duration);
        this.toast.show();
        return true;
    }

    public boolean checkNetwork(){
        // A new ConnectivityCheck is built on every call, so the result reflects the connection at
        // that moment.
        connectivityCheck = new ConnectivityCheck(getApplicationContext());
        if (connectivityCheck.isConnectingToInternet()){
           return true;
        }
        showToast(this.context, getString(R.string.error_no_connection));
        return false;
    }

    /*
        Installs an HTTP response cache via reflection, if available
     */
    public void enableHttpResponseCache() {
        try {
            // 1 * 1024 * 1024 = 1,048,576 bytes, stored in an "http" subdirectory of the app cache
            // directory.
            long httpCacheSize = 1 * 1024 * 1024; // 1 MiB
            File httpCacheDir = new File(getCacheDir(), "http");
            // The class is looked up by reflection, so if it is absent or install fails, the
            // exception is swallowed and the app runs without the response cache.
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
        }
    }
}
