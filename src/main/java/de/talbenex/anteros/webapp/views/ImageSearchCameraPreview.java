/*
 * Draws a camera's live preview onto this view's surface. init must be called with the camera
 * before the surface is created, because init is where the view registers for surface callbacks
 * and surfaceCreated uses that camera directly.
 */
package de.talbenex.anteros.webapp.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera given to init(Camera) on this view's surface. The preview starts
 * when the surface is created; the activity that owns the camera stops it by releasing the camera.
 */
public class ImageSearchCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public ImageSearchCameraPreview(Context context) {
        super(context);
    }

    public void init(Camera camera) {
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failure to attach the surface is only logged, which leaves the view blank while
            // the camera stays open.
            Log.d("ANTEROS_IMAGE_SEARCH_CAMERA", "Error setting camera preview", e);
        }
    }

    /**
     * Size and format changes are ignored, so the preview is never restarted for them.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
