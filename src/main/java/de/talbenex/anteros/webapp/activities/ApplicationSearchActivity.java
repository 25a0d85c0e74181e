/*
 * The screen's content is chosen once, in onCreate, from the network state. Online, it sets the
 * WebView layout, sets up and configures the WebView and loads the page. Offline, only the
 * no-connection layout is set and no WebView is set up.
 */
package de.talbenex.anteros.webapp.activities;

import android.os.Bundle;

import de.talbenex.anteros.webapp.activities.textar.R;

/**
 * Loads applicationSearch.xhtml with reset=1&app=1 in a WebView. Without a network it shows the
 * no-connection layout instead.
 */
public class ApplicationSearchActivity extends WebViewActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkNetwork()) {
            setContentView(R.layout.activity_web_view);

            // Get web view and configurate
            setWebView();
            setWebSettings();

            // Load the application search page
            getWebView().loadUrl(getBaseURL() + getCustomerURL() + getLanguageURL() + "applicationSearch.xhtml?reset=1&app=1");
        } else {
            setContentView(R.layout.activity_no_connection);
        }
    }
}
