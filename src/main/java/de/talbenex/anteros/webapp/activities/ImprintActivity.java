package de.talbenex.anteros.webapp.activities;

import android.os.Bundle;

import de.talbenex.anteros.webapp.activities.textar.R;

/**
 * Shows the imprint page (imprint.xhtml?app=1) in a WebView. Without a network it shows the
 * no-connection layout instead.
 */
public class ImprintActivity extends WebViewActivity {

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

            // Load the imprint page
            getWebView().loadUrl(getBaseURL() + getCustomerURL() + getLanguageURL() + "imprint.xhtml?app=1");
        } else {
            setContentView(R.layout.activity_no_connection);
        }
    }
}
