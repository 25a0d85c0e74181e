/*
 * Tests the result screen against a local upload server. The server's address replaces the
 * activity's static baseUrl before each test, and the server is stopped after it. One test writes
 * a small image file, starts the screen with its path and waits for the upload. The other checks
 * that no request is sent without an image path or while offline. The server counts every request,
 * so a count of zero means no upload was tried.
 */
package de.talbenex.anteros.webapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import catalog.UploadServer;

import de.talbenex.anteros.webapp.activities.textar.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchResultActivityTest {

    private UploadServer server;

    @Before
    public void pointTheUploadAtTheStandIn() throws Exception {
        server = new UploadServer();
        // baseUrl is static, so it has to be set before start() builds the activity that reads it.
        ReflectionHelpers.setStaticField(ImageSearchResultActivity.class, "baseUrl", server.url());
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    /**
     * Builds the screen through create, start and resume; a null path leaves the imagePath extra
     * out entirely instead of setting it to null.
     */
    private static ImageSearchResultActivity start(String imagePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSearchResultActivity.class);
        if (imagePath != null) {
            intent.putExtra("imagePath", imagePath);
        }
        return Robolectric.buildActivity(ImageSearchResultActivity.class, intent).setup().get();
    }

    /** Lets the upload's background work and its result on the main thread run, for up to 10 s. */
    private static void awaitLoadedUrl(ImageSearchResultActivity activity) throws InterruptedException {
        // Both steps are needed: sleeping gives the background thread real time, and idleFor runs
        // what it posted to the paused main looper. The loop stops at the first loaded URL or
        // after 200 rounds of 50 ms.
        for (int i = 0; i < 200 && shadowOf(activity.getWebView()).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void uploadsTheImageAndShowsTheResultInItsSession() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "brake-disc.jpg");
        // Arbitrary bytes that are compared byte for byte with what the server stored, so any
        // change to the body in transit fails the test.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 13, 10, 45, 45, 0, 7, (byte) 0xFF, (byte) 0xD9};
        Files.write(image.toPath(), bytes);

        ImageSearchResultActivity activity = start(image.getAbsolutePath());
        awaitLoadedUrl(activity);

        assertEquals(1, server.uploads().size());
        UploadServer.Upload upload = server.uploads().get(0);
        assertEquals("brake-disc.jpg", upload.fileName);
        assertArrayEquals(bytes, upload.content);
        // The upload must send the WebView's own User-Agent, so the server sees the same client
        // for the upload and the page.
        assertEquals(activity.getWebView().getSettings().getUserAgentString(), upload.userAgent);
        // The loaded URL is the server's redirect target: result.xhtml in the same textar/na path
        // the upload was posted to, for upload index 0.
        assertEquals(server.url() + "textar/na/result.xhtml?upload=0", shadowOf(activity.getWebView()).getLastLoadedUrl());
        // The session id from the upload response must be in the WebView's cookie store for the
        // server URL, so the result page opens in that session.
        String cookies = CookieManager.getInstance().getCookie(server.url());
        assertNotNull(cookies);
        assertTrue(cookies, cookies.contains("JSESSIONID=" + upload.sessionId));
    }

    @Test
    public void noUploadWithoutAnImageOrOffline() throws Exception {
        // Without an image path the screen still offers its full menu: seven items, five catalog
        // screens plus camera and gallery.
        ImageSearchResultActivity withoutImage = start(null);
        Map<Integer, Class<?>> screens = WebViewScreensTest.catalogMenuScreens();
        screens.put(R.id.action_image_search_start_camera, ImageSearchTakePhotoActivity.class);
        WebViewScreensTest.assertMenuStartsScreens(withoutImage, 7, screens);
        assertTrue(shadowOf(withoutImage).clickMenuItem(R.id.action_image_search_start_gallery));
        Intent chooser = shadowOf(withoutImage).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A picked image without a row starts no upload
        Uri missing = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
        shadowOf(withoutImage).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(missing));
        assertNull(shadowOf(withoutImage).getNextStartedActivity());

        WebViewScreensTest.goOffline();
        // Offline, even a non-null path gives only the no-connection text; the files directory
        // serves here just as a path that is not null.
        ImageSearchResultActivity offline = start(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        assertEquals(offline.getString(R.string.error_no_connection),
                WebViewScreensTest.noConnectionText(offline).toString());

        // The short wait and the idle give any stray background upload time to reach the server
        // before the request count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.requests());
    }
}
