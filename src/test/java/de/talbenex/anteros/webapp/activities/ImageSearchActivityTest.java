/*
 * Checks the image search flow across three activities. The info screen either starts the photo
 * screen for a result or opens a gallery chooser, and a usable image path from either route is
 * passed to the result screen in the imagePath extra. The photo activity runs under a controller
 * so the test can check that the camera is released on pause. Other cases check that an unwritable
 * picture folder, a cancelled pick and a gallery image without a row start nothing.
 */
package de.talbenex.anteros.webapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import de.talbenex.anteros.webapp.activities.textar.R;
import de.talbenex.anteros.webapp.views.ImageSearchCameraPreview;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchActivityTest {

    @Test
    public void cameraButtonTakesAPhotoThatIsSearched() {
        ImageSearchActivity activity = Robolectric.setupActivity(ImageSearchActivity.class);
        // Creating the screen loads the info page; its menu has five items, and each one starts
        // one of the catalog screens.
        assertTrue(shadowOf(activity.getWebView()).getLastLoadedUrl().endsWith("/imagesearch-info.xhtml?app=1"));
        WebViewScreensTest.assertMenuStartsScreens(activity, 5, WebViewScreensTest.catalogMenuScreens());

        activity.findViewById(R.id.imageSearchCameraButton).performClick();
        // The camera button starts the photo screen for a result. The request is kept so that the
        // photo screen can be built from the same intent and its result delivered back to it.
        ShadowActivity.IntentForResult takePhoto = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageSearchTakePhotoActivity.class.getName(), takePhoto.intent.getComponent().getClassName());

        ActivityController<ImageSearchTakePhotoActivity> controller =
                Robolectric.buildActivity(ImageSearchTakePhotoActivity.class, takePhoto.intent).setup();
        ImageSearchTakePhotoActivity camera = controller.get();
        // Pausing releases the camera for other apps; resuming opens it again.
        Camera opened = ReflectionHelpers.getField(camera, "camera");
        controller.pause();
        assertTrue(shadowOf(opened).isReleased());
        controller.resume();
        // After the resume, the layout's first child is the preview view; clicking the second
        // child takes the photo, sets RESULT_OK and finishes the screen.
        ViewGroup layout = camera.findViewById(R.id.takePhotoLayout);
        assertTrue(layout.getChildAt(0) instanceof ImageSearchCameraPreview);
        layout.getChildAt(1).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String imagePath = shadowOf(camera).getResultIntent().getStringExtra(ImageSearchTakePhotoActivity.EXTRA_IMAGE_PATH);
        File photo = new File(imagePath);
        assertTrue(photo.isFile());
        // The photo must land as a .jpg file in an ANTEROS folder under the public Pictures
        // directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ANTEROS"),
                photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg"));

        // Passing the photo screen's result back to the info screen must start the result screen
        // with the same path.
        shadowOf(activity).receiveResult(takePhoto.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSearchResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(imagePath, result.getStringExtra("imagePath"));
    }

    @Test
    public void photoThatCannotBeSavedLeavesTheResultCancelled() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File folder = new File(pictures, "ANTEROS");
        // A file where the folder should be: the picture cannot be written
        pictures.mkdirs();
        assertTrue(folder.createNewFile());
        ImageSearchTakePhotoActivity camera = Robolectric.setupActivity(ImageSearchTakePhotoActivity.class);
        ((ViewGroup) camera.findViewById(R.id.takePhotoLayout)).getChildAt(1).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void galleryButtonPicksAnImageThatIsSearchedUnlessCancelled() {
        ImageSearchActivity activity = Robolectric.setupActivity(ImageSearchActivity.class);
        activity.findViewById(R.id.imageSearchGalleryButton).performClick();
        // The gallery button starts a chooser that wraps a GET_CONTENT request for any image type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled pick with no data starts nothing.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A picked image without a row
        Uri missing = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
        // Id 999 was never inserted, so the image has no row and no path can be found; the screen
        // then starts nothing.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(missing));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "brake-disc.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting a row gives the provider a real entry for the picked URI; the test expects its
        // path to contain the display name brake-disc under a Pictures folder.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSearchResultActivity.class.getName(), result.getComponent().getClassName());
        // The provider's DATA path of the picked image
        assertTrue(result.getStringExtra("imagePath").matches("/.*/Pictures/brake-disc.*\\.jpg"));
    }
}
