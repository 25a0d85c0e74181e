/*
 * Shows the image search info page in the inherited WebView and offers two image sources through
 * buttons: the camera screen or the system content chooser. Both are started for a result.
 * onActivityResult turns the returned data into a file path, either from a MediaStore query for
 * gallery picks or from the camera screen's extra. It then passes that path to
 * ImageSearchResultActivity, which uploads it. The action bar menu and the back key lead to the
 * other catalog screens or step back through the WebView history.
 */
package de.talbenex.anteros.webapp.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import de.talbenex.anteros.webapp.activities.textar.MainActivityTextar;
import de.talbenex.anteros.webapp.activities.textar.R;

public class ImageSearchActivity extends WebViewActivity {

    /**
     * URL pieces are joined in the order base, customer, language, page, so each piece must end
     * with a slash. The info page becomes base + "textar/na/imagesearch-info.xhtml?app=1".
     */
    private static String baseUrl = "https://www.catalog.example/bb/";
    private String customerUrl = "textar/";
    private String languageUrl = "na/";

    /**
     * Request codes let onActivityResult tell which screen answered: 100 for the camera and
     * SELECT_PICTURE for the gallery chooser.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final int SELECT_PICTURE = 1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the two buttons are looked up; otherwise findViewById
        // returns null and setting the listeners throws.
        setContentView(R.layout.activity_image_search_info);

        ImageButton cameraButton = findViewById(R.id.imageSearchCameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goImageSearchTakePhoto();
            }
        });

        ImageButton galleryButton = findViewById(R.id.imageSearchGalleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goImageSearchStartGallery();
            }
        });

        // HTTP Caching mechanism
        enableHttpResponseCache();

        setWebView();
        setWebSettings();
        getWebView().loadUrl(baseUrl + customerUrl + languageUrl + "imagesearch-info.xhtml?app=1");
    }

    @Override
    public boolean goImageSearch() {
        // Returns the inherited network check as it is, so image search counts as handled only
        // while a connection exists.
        if (checkNetwork()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navigation, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigate back inside the web view if possible.
        // Otherwise go back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && getWebView() != null
                && getWebView().canGoBack()) {
            getWebView().goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item starts its screen and reports the click as consumed. Unknown ids return
        // false so the framework can still handle them.
        switch (item.getItemId()) {

            case R.id.action_barcode_scanner:
                goEANScanner();
                return true;
            case R.id.action_news:
                goNews();
                return true;
            case R.id.action_application_search:
                goApplicationSearch();
                return true;
            case R.id.action_expert_search:
                goExpertSearch();
                return true;
            case R.id.action_imprint:
                goImprint();
                return true;

            default:
                return false;
        }
    }

    /**
     * Opens the main screen as a new activity on top of this one instead of finishing this one.
     * onActivityResult does not check request code 0.
     */
    public boolean goBack() {
        startActivityForResult(new Intent(this, MainActivityTextar.class), 0);
        return true;
    }

    public void goImageSearchTakePhoto() {
        startActivityForResult(new Intent(this, ImageSearchTakePhotoActivity.class),
                CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The path travels under the "imagePath" extra, which is the key ImageSearchResultActivity
     * reads in onCreate.
     */
    public void goImageSearchResult(String imagePath) {
        Intent intent = new Intent(this, ImageSearchResultActivity.class);
        intent.putExtra("imagePath", imagePath);
        startActivityForResult(intent, 0);
    }

    public void goImageSearchStartGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Choose"), SELECT_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled returns do nothing, so no upload starts.
        if (resultCode == RESULT_OK) {
            String imagePath = null;
            if (requestCode == SELECT_PICTURE) {
                Log.d("ANTEROS_CAMERA_UPLOAD", "activity closed with result from gallery");

                // The chooser returns a content URI. Querying its MediaStore DATA column maps it
                // to a file path that the upload can open as a File.
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                // A provider without the DATA column or without a row leaves imagePath null.
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        if (columnIndex >= 0 && cursor.moveToFirst()) {
                            imagePath = cursor.getString(columnIndex);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                Log.d("ANTEROS_CAMERA_UPLOAD", "activity closed with result from camera");
                // The camera screen stores the saved JPEG's absolute path under EXTRA_IMAGE_PATH.
                Bundle extras = data.getExtras();
                imagePath = (String) extras.get(ImageSearchTakePhotoActivity.EXTRA_IMAGE_PATH);
            }
            // Upload the image and show the result in the WebView
            if (imagePath != null) {
                goImageSearchResult(imagePath);
            }
        }
    }
}
