/*
 * Runs the scanner screen without hardware by feeding synthetic preview frames through
 * Robolectric's shadow camera. A blank frame comes first and must not end scanning. A frame
 * carrying an EAN-13 code follows and must load that code's catalog page in a WebView.
 */
package de.talbenex.anteros.webapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EANScannerActivityTest {

    /** An NV21 frame of the camera's preview size, white, with the given EAN-13 in black. */
    private static byte[] frame(Camera camera, String ean) {
        // NV21 stores a full-size luminance plane and then a half-size chroma plane, so a 640x480
        // preview needs 640 * 480 * 3 / 2 = 460800 bytes; only the first width * height bytes are
        // luminance.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes the whole luminance plane white, so without a code the frame
        // holds nothing to decode.
        Arrays.fill(frame, (byte) 255);
        if (ean != null) {
            // The code spans the full width and half the height, and the height / 4 row offset
            // centres it vertically. With a height of 480 it covers rows 120 to 359.
            BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, size.width, size.height / 2);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Row-major index into the luminance plane: the shifted row times the
                        // width, plus the column; a black bar module becomes 0.
                        frame[(y + size.height / 4) * size.width + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void aScannedCodeLoadsItsCatalogPageAndABlankFrameKeepsScanning() {
        EANScannerActivity activity = Robolectric.setupActivity(EANScannerActivity.class);
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The scanner's private camera field is read to get the shadow camera that delivers
        // preview frames to it.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");

        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        // After a frame with no code, no WebView has been set up and the scanner's camera field is
        // still set, so scanning goes on.
        assertNull(activity.getWebView());
        assertNotNull(ReflectionHelpers.getField(scanner, "camera"));

        shadowOf(camera).invokePreviewCallback(frame(camera, "4006381333931"));
        assertEquals(activity.getBaseURL() + activity.getCustomerURL() + activity.getLanguageURL()
                        + "barcode.xhtml?ean=4006381333931&app=1",
                shadowOf(activity.getWebView()).getLastLoadedUrl());
    }
}
