/*
 * Makes the same online or offline choice as the application search screen and differs only in the
 * page it loads, which is expertSearch.xhtml after the base, customer and language parts of the
 * URL.
 */
package de.talbenex.anteros.webapp.activities;

import android.os.Bundle;

import de.talbenex.anteros.webapp.activities.textar.R;

/**
 * Loads expertSearch.xhtml with reset=1&app=1 in a WebView. Without a network it shows the
 * no-connection layout instead.
 */
public class ExpertSearchActivity extends WebViewActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkNetwork()) {
            // Only this branch sets up a WebView; the offline branch leaves getWebView() unset,
            // and the tests expect it to be null there.
            setContentView(R.layout.activity_web_view);

            // Get web view and configurate
            setWebView();
            setWebSettings();

            // Load the expert search page
            getWebView().loadUrl(getBaseURL() + getCustomerURL() + getLanguageURL() + "expertSearch.xhtml?reset=1&app=1");
        } else {
            setContentView(R.layout.activity_no_connection);
        }
    }
}
