/*
 * Provides full-screen camera capture for the image search. onCreate opens the camera and adds a
 * preview view; onCaptureClick requests a JPEG. onPictureTaken writes the JPEG under the public
 * Pictures directory and returns its absolute path to the caller as an extra. The result stays
 * RESULT_CANCELED unless a picture was saved. The camera is held only between onCreate or onResume
 * and onPause: onPause releases it, and onResume opens it again and rebuilds the preview.
 */
package de.talbenex.anteros.webapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import de.talbenex.anteros.webapp.activities.textar.R;
import de.talbenex.anteros.webapp.views.ImageSearchCameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ImageSearchTakePhotoActivity extends Activity implements Camera.PictureCallback {

    /**
     * Key under which the saved file's absolute path is returned; both image search activities
     * read it from the result intent.
     */
    protected static final String EXTRA_IMAGE_PATH = "de.talbenex.anteros.webapp.activities.ImageSearchTakePhotoActivity.EXTRA_IMAGE_PATH";

    /**
     * Null whenever no camera is held: before opening, after releaseCamera, or when opening
     * failed.
     */
    private Camera camera;
    private ImageSearchCameraPreview cameraUploadPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_search_take_photo);

        // Set first, so leaving with the back key or failing to save reports a cancellation.
        setResult(RESULT_CANCELED);

        camera = getCameraInstance();
        if (cameraAvailable(camera)) {
            initCameraUploadPreview();
        } else {
            // Without a camera the screen closes at once with RESULT_CANCELED.
            finish();
        }
    }

    private void initCameraUploadPreview() {
        RelativeLayout contentPreview = findViewById(R.id.takePhotoLayout);
        // An existing view with the preview id is removed first, so reopening after a pause leaves
        // one preview and not two.
        cameraUploadPreview = findViewById(me.dm7.barcodescanner.core.R.id.camera_preview);
        if (cameraUploadPreview != null) {
            contentPreview.removeView(cameraUploadPreview);
        }
        cameraUploadPreview = new ImageSearchCameraPreview(this);
        cameraUploadPreview.setId(me.dm7.barcodescanner.core.R.id.camera_preview);
        cameraUploadPreview.init(camera);
        // Index 0 puts the preview beneath the layout's other children, which stay drawn on top of
        // it.
        contentPreview.addView(cameraUploadPreview, 0);
    }

    public static boolean cameraAvailable(Camera camera) {
        return camera != null;
    }

    public void onCaptureClick(View v) {
        // Passing this as the third callback requests the JPEG data; the shutter and raw callbacks
        // are null.
        camera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.d("ANTEROS_IMAGE_SEARCH_CAMERA", "Picture taken");

        String imagePath = savePictureToFileSystem(data);
        // A picture that could not be saved leaves the result cancelled.
        if (imagePath != null) {
            setResult(imagePath);
        }
        // finish runs in both cases and returns to the caller with whichever result was set.
        finish();
    }

    /**
     * Returns null when the directory cannot be created or the write fails; otherwise returns the
     * absolute path of the written file.
     */
    private static String savePictureToFileSystem(byte[] data) {
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null || !saveToFile(data, pictureFile)) {
            return null;
        }
        return pictureFile.getAbsolutePath();
    }

    public static boolean saveToFile(byte[] data, File file) {
        boolean success = true;
        // try-with-resources closes the stream on both paths. An IOException is logged and turned
        // into a false return.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        } catch (IOException e) {
            Log.e("ANTEROS_IMAGE_SEARCH_CAMERA", e.getMessage());
            success = false;
        }
        return success;
    }

    private void setResult(String imagePath) {
        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_PATH, imagePath);
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs when resuming after onPause, which releases the camera. On first start
        // onCreate has already opened it, so this is skipped.
        if(camera == null) {
            camera = getCameraInstance();
            if(cameraAvailable(camera)) {
                initCameraUploadPreview();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing here frees the camera while the screen is paused. onResume then finds the
        // field null and opens it again.
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null){
            camera.release();
            camera = null;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open() opens the first back-facing camera and returns null if there is none.
            // getParameters then throws, the catch logs it and null is returned. If opening
            // succeeds but a later step throws, the opened camera is still returned without these
            // settings.
            c = Camera.open(); // attempt to get a Camera instance
            Camera.Parameters params = c.getParameters();

            // set the image format
            params.setPictureFormat(PixelFormat.JPEG);
            params.setJpegQuality(1); // Smallest file size

            // find smallest image size to decrease image size
            List<Camera.Size> sizes = params. getSupportedPictureSizes();
            // Keeps the size with the smallest width, and the earlier entry when widths are equal.
            // For example, 1280x720, 640x480 and 320x240 give 320x240.
            Camera.Size minSize = sizes.get(0);
            for (int i=0;i < sizes.size(); i++) {
                if (sizes.get(i).width < minSize.width) {
                    minSize = sizes.get(i);
                }
            }
            params.setPictureSize(minSize.width, minSize.height);
            c.setParameters(params);
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            Log.d("ANTEROS_IMAGE_SEARCH_CAMERA","Camera not available or does not exist", e);
        }
        return c; // returns null if camera is unavailable
    }

    /** Create a file for saving an image */
    public static File getOutputMediaFile(){
        // Pictures go to an ANTEROS folder in the public Pictures directory, named IMG_ plus local
        // date and time to the second (pattern yyyyMMdd_HHmmss) and .jpg.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ANTEROS");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("ANTEROS_IMAGE_SEARCH_CAMERA", "Failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        return new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");
    }
}
