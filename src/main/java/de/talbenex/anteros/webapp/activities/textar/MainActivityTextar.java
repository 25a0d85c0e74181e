/*
 * Overrides two navigation actions of MainActivity: imprint always opens ImprintActivity, while
 * home opens ApplicationSearchActivity only when a connection exists.
 */
package de.talbenex.anteros.webapp.activities.textar;

import android.content.Intent;

import de.talbenex.anteros.webapp.activities.ApplicationSearchActivity;
import de.talbenex.anteros.webapp.activities.ImprintActivity;
import de.talbenex.anteros.webapp.activities.MainActivity;

public class MainActivityTextar extends MainActivity{

    @Override
    public boolean goImprint(){
        Intent i = new Intent(this, ImprintActivity.class);
        startActivityForResult(i, 0);
        return true;
    }

    @Override
    public boolean goHome(){
        // Offline, checkNetwork shows its toast and goHome returns false.
        if (checkNetwork()){
            Intent i = new Intent(this, ApplicationSearchActivity.class);
            startActivityForResult(i, 0);
            return true;
        }
        return false;
    }
}
