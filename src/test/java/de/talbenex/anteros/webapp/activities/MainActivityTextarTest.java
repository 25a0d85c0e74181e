/*
 * Checks the app's launcher entry. The package's launch intent must name MainActivityTextar, whose
 * splash is a single TextView showing the app name. Tapping the splash opens the application
 * search only when online, and either way shows a toast. The options menu leads to the imprint.
 */
package de.talbenex.anteros.webapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talbenex.anteros.webapp.activities.textar.MainActivityTextar;
import de.talbenex.anteros.webapp.activities.textar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTextarTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starting from the real launch intent ties the test to the launcher entry; the intent must
     * target this class before the activity is built from it.
     */
    private MainActivityTextar launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivityTextar.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivityTextar.class, launcher).setup().get();
    }

    private static TextView splash(MainActivityTextar activity) {
        // The splash is taken as the first child of the content frame, so the layout's root must
        // itself be a TextView.
        return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherStartsTheSplashWhoseMenuOpensTheImprint() {
        MainActivityTextar activity = launch();
        assertEquals(activity.getString(R.string.app_name), splash(activity).getText().toString());

        // A RoboMenu lets the test inflate the options menu directly and confirm the imprint item
        // exists before clicking it.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_imprint));
        shadowOf(activity).clickMenuItem(R.id.action_imprint);
        assertEquals(ImprintActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashTapOpensApplicationSearchOnlyWhenOnline() {
        MainActivityTextar activity = launch();
        splash(activity).performClick();
        assertEquals(ApplicationSearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // An online tap starts the search screen and also shows the loading toast.
        assertEquals(activity.getString(R.string.action_is_loading), ShadowToast.getTextOfLatestToast());

        // The same activity is tapped again after going offline, so the network must be checked on
        // every tap and not only at creation; this time nothing starts and the no-connection toast
        // shows.
        WebViewScreensTest.goOffline();
        splash(activity).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }
}
