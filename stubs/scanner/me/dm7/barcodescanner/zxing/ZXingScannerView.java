/*
 * Stand-in for the barcode scanner library's ZXingScannerView (me.dm7.barcodescanner), which no
 * registry serves. It holds only the members this app calls: it opens the camera, shows its
 * preview, decodes every preview frame with zxing and hands a decoded Result to the ResultHandler.
 * A frame without a code leaves it scanning.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class ZXingScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private Camera camera;
    private Camera.Size previewSize;

    public ZXingScannerView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.d("ZXingScannerView", "Camera not available", e);
        }
        if (camera != null) {
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                surfaceCreated(getHolder());
            }
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.d("ZXingScannerView", "Preview not shown", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame: keep scanning
        } finally {
            reader.reset();
        }
        // A decoded result goes to the handler while the preview keeps running, so the handler can
        // fire again on every later frame that holds a code. The library's view instead stops the
        // preview and clears its handler before calling it, so it delivers one result until
        // resumeCameraPreview is called.
        if (resultHandler != null) {
            resultHandler.handleResult(result);
        }
    }
}
