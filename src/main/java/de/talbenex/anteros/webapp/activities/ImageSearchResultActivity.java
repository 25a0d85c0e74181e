/*
 * Uploads one image file to the catalog's upload page and then shows the server's answer in the
 * WebView. onCreate reads the "imagePath" extra and, when online, starts AsyncRequest with the
 * upload URL, the path and the WebView's user agent. On a background thread the task posts the
 * file as a multipart form along with the WebView's cookies. It follows redirects while recording
 * the latest Location header in urlString, then copies the resulting session cookies into the
 * WebView. onPostExecute loads urlString, so the WebView opens the redirect target with those
 * cookies. Menu and result handling mirror ImageSearchActivity, so a new image opens another
 * instance of this screen.
 */
package de.talbenex.anteros.webapp.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultRedirectStrategy;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.protocol.HttpContext;

import de.talbenex.anteros.webapp.activities.textar.R;

import java.io.File;
import java.io.IOException;

public class ImageSearchResultActivity extends WebViewActivity {

    private static String baseUrl = "https://www.catalog.example/bb/";
    private String customerUrl = "textar/";
    private String languageUrl = "na/";

    /**
     * This is the URL onPostExecute loads when no response carries a Location header. The redirect
     * strategy overwrites it with each Location it sees, so after the POST is answered by a 302 it
     * holds that target's address.
     */
    private String urlString = baseUrl + customerUrl + languageUrl + "upload.xhtml";
    /**
     * Holds the latest Set-Cookie header value seen by the redirect strategy.
     */
    private String cookieString = "";

    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final int SELECT_PICTURE = 1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an "imagePath" extra, only a toast is shown and no content view is set.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("imagePath") != null) {
            String imagePath = extras.getString("imagePath");
            if (checkNetwork()) {
                // The content view depends on connectivity: the web view layout when online, or
                // activity_no_connection otherwise, in which case no upload starts.
                setContentView(R.layout.activity_web_view);
                setWebView();
                setWebSettings();

                String url = baseUrl + customerUrl + languageUrl + "upload.xhtml";
                AsyncRequest asyncRequest = new AsyncRequest();
                // Task parameters: index 0 is the upload URL, index 1 the local file path, and
                // index 2 the WebView's user agent string. The POST therefore carries the same
                // User-Agent as the WebView's own requests.
                asyncRequest.execute(url, imagePath, getWebView().getSettings().getUserAgentString());
            } else {
                setContentView(R.layout.activity_no_connection);
            }
        } else {
            showToast(getApplicationContext(), "picture could not be found");
        }
    }

    @Override
    public boolean goImageSearch() {
        if (checkNetwork()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_search, menu);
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
            // The camera and gallery entries let the user search another image from the result
            // page. Their results arrive in onActivityResult below.
            case R.id.action_image_search_start_camera:
                goImageSearchTakePhoto();
                return true;
            case R.id.action_image_search_start_gallery:
                goImageSearchStartGallery();
                return true;
            case R.id.action_imprint:
                goImprint();
                return true;

            default:
                return false;
        }
    }

    public void goImageSearchTakePhoto() {
        startActivityForResult(new Intent(this, ImageSearchTakePhotoActivity.class),
                CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void goImageSearchStartGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Choose"), SELECT_PICTURE);

        Uri selectedImageUri = intent.getData();
        if (selectedImageUri != null) {
            String selectedImagePath = selectedImageUri.toString();
            Log.d("ANTEROS_CAMERA_UPLOAD", selectedImagePath);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Resolves the path the same way as ImageSearchActivity: a gallery URI goes through the
        // MediaStore DATA column, and a camera result carries the path as an extra. Any non-null
        // path starts a fresh instance of this activity.
        if (resultCode == RESULT_OK) {
            String imagePath = null;
            if (requestCode == SELECT_PICTURE) {
                Log.d("ANTEROS_CAMERA_UPLOAD", "activity closed with result from gallery");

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
                Bundle extras = data.getExtras();
                imagePath = (String) extras.get(ImageSearchTakePhotoActivity.EXTRA_IMAGE_PATH);
            }
            // Upload the image and show the result in the WebView
            if (imagePath != null) {
                goImageSearchResult(imagePath);
            }
        }
    }

    public void goImageSearchResult(String imagePath) {
        Intent intent = new Intent(this, ImageSearchResultActivity.class);
        intent.putExtra("imagePath", imagePath);
        startActivityForResult(intent, 0);
    }

    /**
     * Runs the upload off the UI thread. As a non-static inner class it reads baseUrl and writes
     * the activity's urlString and cookieString fields.
     */
    @SuppressWarnings("deprecation")
    private class AsyncRequest extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // onPreExecute and onPostExecute run on the UI thread, so the progress bar and the
            // WebView are only touched here and not in doInBackground.
            getProgressBar().setVisibility(View.VISIBLE);
            showToast(getApplicationContext(), "start");
        }

        @Override
        protected void onPostExecute(String result) {
            getProgressBar().setVisibility(View.GONE);
            showToast(getApplicationContext(), "end");

            // result is urlString as doInBackground left it: the last redirect target, or the
            // upload page itself when no Location was seen or the request failed.
            getWebView().loadUrl(result);
        }

        @Override
        protected void onCancelled() {
            getProgressBar().setVisibility(View.GONE);
        }

        private BasicCookieStore cookieStore;

        /**
         * Created lazily, once per task. The same store is given both to the request context and
         * to the client builder, so cookies set on one redirect hop are sent on the next and can
         * be copied afterwards.
         */
        private CookieStore getCookieStore() {
            if (cookieStore == null) {
                cookieStore = new BasicCookieStore();
            }
            return cookieStore;
        }

        @Override
        protected String doInBackground(String... params) {
            final HttpClientContext httpClientContext = new HttpClientContext();
            final FileBody fileBody = new FileBody(new File(params[1]));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE mode writes part headers the way a browser form does. The file is
            // sent as form field "imageSearchUpload".
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addPart("imageSearchUpload", fileBody);
            HttpEntity httpEntity = builder.build();

            HttpClientBuilder client = HttpClientBuilder.create();
            // Remember redirect target and session cookie; also follow 301/302 after POST
            client.setRedirectStrategy(new DefaultRedirectStrategy() {
                @Override
                public boolean isRedirected(HttpRequest request, HttpResponse response,
                                            HttpContext context) {
                    // isRedirected is consulted for every response, so Location and Set-Cookie are
                    // recorded even from a final response that is not followed.
                    boolean isRedirect = false;

                    if (response.getFirstHeader("Location") != null &&
                            response.getFirstHeader("Location").getValue() != null) {
                        urlString = response.getFirstHeader("Location").getValue();
                    }
                    if (response.getFirstHeader("Set-Cookie") != null &&
                            response.getFirstHeader("Set-Cookie").getValue() != null) {
                        cookieString = response.getFirstHeader("Set-Cookie").getValue();
                    }

                    try {
                        // The base strategy follows 301 and 302 only for GET and HEAD, so it
                        // returns false for the upload POST. If it throws ProtocolException,
                        // isRedirect stays false and the status check below decides.
                        isRedirect = super.isRedirected(request, response, context);
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    }
                    if (!isRedirect) {
                        int responseCode = response.getStatusLine().getStatusCode();
                        // Example: the POST gets a 302 with a Location header. The base strategy
                        // returns false, this branch returns true, and the client fetches the
                        // target, which urlString already holds.
                        if (responseCode == HttpStatus.SC_MOVED_PERMANENTLY
                                || responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                            return true;
                        }
                    }
                    return isRedirect;
                }
            });

            String postRequestUrl = params[0];
            HttpPost httpPost = new HttpPost(postRequestUrl);
            httpPost.setEntity(httpEntity);
            httpPost.setHeader("User-Agent", params[2]);
            CookieStore cookieStore = getCookieStore();
            httpClientContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
            client.setDefaultCookieStore(cookieStore);

            try {
                httpPost.getURI();

                CookieManager cookieManager = CookieManager.getInstance();
                // The cookies the WebView holds for baseUrl are added to the POST, so the server
                // receives the WebView's existing cookies with the upload.
                String cookieHeader = cookieManager.getCookie(baseUrl);
                if (cookieHeader != null && cookieHeader.length() > 0) {
                    httpPost.addHeader("Cookie", cookieHeader);
                }

                // The response body is not read. Only the redirect target and the cookies are
                // used. Closing the client releases its connections.
                try (CloseableHttpClient httpClient = client.build()) {
                    // execute follows redirects through the strategy above. The response is
                    // discarded, and closing the client at the end of the block releases its
                    // connections.
                    httpClient.execute(httpPost, httpClientContext);
                }
                // Copy the session cookies into the WebView
                if (!cookieStore.getCookies().isEmpty()) {
                    // createInstance must run before CookieSyncManager.getInstance below;
                    // otherwise getInstance throws IllegalStateException.
                    CookieSyncManager.createInstance(getApplicationContext());
                    CookieManager webViewCookieManager = CookieManager.getInstance();
                    for (Cookie httpClientCookie : cookieStore.getCookies()) {
                        String cookieName = httpClientCookie.getName();
                        // Only the cookie named SessionIdForApp is renamed. For example,
                        // SessionIdForApp=abc with domain d is stored as "JSESSIONID=abc;
                        // domain=d" for URL d, while other cookies keep their names.
                        if ("SessionIdForApp".equals(cookieName)) {
                            cookieName = "JSESSIONID";
                        }
                        String cookieString = cookieName + "=" + httpClientCookie.getValue() + "; domain=" + httpClientCookie.getDomain();
                        webViewCookieManager.setCookie(httpClientCookie.getDomain(), cookieString);
                        CookieSyncManager.getInstance().sync();
                    }
                }
            } catch (IOException e) {
                // After a failure the method still returns urlString, so the WebView loads the
                // last recorded URL, which is initially the upload page.
                Log.d("ANTEROS_CAMERA_UPLOAD", "error sending image to server. " + e.getMessage());
            }
            return urlString;
        }
    }
}
