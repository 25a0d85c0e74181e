/*
 * Turns the whole screen into a camera barcode scanner and replaces it with a WebView showing the
 * catalog page of the first decoded code. The camera runs only between onResume and onPause. The
 * scanner view hands each decoded result to handleResult on this activity, which registers itself
 * again on every resume.
 */
package de.talbenex.anteros.webapp.activities;

import android.os.Bundle;

import com.google.zxing.Result;

import de.talbenex.anteros.webapp.activities.textar.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans an EAN barcode with the camera while resumed. A decoded code loads its catalog page
 * (barcode.xhtml?ean=...&app=1) in a WebView. Without a network it shows the no-connection layout
 * instead.
 */
public class EANScannerActivity extends WebViewActivity implements ZXingScannerView.ResultHandler {

    /**
     * Created in onCreate and set as the whole content view until a decoded code swaps the layout;
     * its camera follows the activity's resume and pause.
     */
    private ZXingScannerView scannerView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is registered before the camera starts on every resume, so frames decoded
        // after the restart still reach handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera for other apps
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The camera stops before the layout changes, so one scanned code leads to exactly one
        // page load.
        scannerView.stopCamera();
        if (checkNetwork()) {
            setContentView(R.layout.activity_web_view);

            // Get web view and configurate
            setWebView();
            setWebSettings();

            // Load the page of the scanned code
            getWebView().loadUrl(getBaseURL() + getCustomerURL() + getLanguageURL() + "barcode.xhtml?ean=" + rawResult.getText() + "&app=1");
        } else {
            setContentView(R.layout.activity_no_connection);
        }
    }
}
