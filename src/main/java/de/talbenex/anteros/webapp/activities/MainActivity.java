package de.talbenex.anteros.webapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import de.talbenex.anteros.webapp.activities.textar.R;
import de.talbenex.anteros.webapp.util.ConnectivityCheck;

/**
 * Splash screen with an imprint menu. skipSplashScreen takes a View, so it serves as a click
 * handler; it opens WebViewActivity only when a connection exists.
 */
public class MainActivity extends Activity {

    private ConnectivityCheck connectivityCheck;
    private Toast toast;
    private Context context;
    private int duration;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_imprint:
                goImprint();
                return true;

            default:
                // Returning false leaves other menu items to other handlers.
                return false;
        }
    }

    /**
     * Skip splash screen when connection to internet exists
     */
    public boolean skipSplashScreen(View v) {
        // Check if device is connected to network and if yes,
        // start web view
        if (checkNetwork()) {

            // Info
            showToast(context, getString(R.string.action_is_loading));

            // Start web view activity
            goHome();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Show home view
     */
    public boolean goHome() {
        if (checkNetwork()) {
            // Request code 0. This activity defines no onActivityResult, so the home view's result
            // is not used.
            startActivityForResult(new Intent(this, WebViewActivity.class), 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows imprint view.
     */
    public boolean goImprint() {
        // Start intent
        startActivityForResult(new Intent(this, ImprintActivity.class), 0);
        return true;
    }

    /**
     * Short toast message to inform user
     */
    public boolean showToast(Context context, String message) {
        if (context == null || message == null) {
            return false;
        }
        duration = Toast.LENGTH_SHORT;

        toast = Toast.makeText(getApplicationContext(), message, duration);
        toast.show();
        return true;
    }

    /**
     * Checks if Internet connection exists
     *
     * @return True if network is available, false if not
     */
    public boolean checkNetwork() {

        // A new ConnectivityCheck is built on every call, using the application context.
        connectivityCheck = new ConnectivityCheck(getApplicationContext());

        // Get connection status
        if (connectivityCheck.isConnectingToInternet()) {
            return true;
        } else {
            // When offline, the user is told through showToast before false is returned.
            showToast(context, getString(R.string.error_no_connection));
            return false;
        }
    }
}
