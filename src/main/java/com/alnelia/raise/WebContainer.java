/*
 * WebView that shows the app's bundled pages with JavaScript, DOM storage and cookies on and
 * caching off, and decides where every link goes. WVClient passes each navigation to handleUri,
 * which always claims it. Existing pages under the asset content folder go to
 * GoToAnotherPageListener, and http, https and data links go to other apps. The download listener
 * turns a base64 image download into a white-bordered JPEG in the external cache and offers it
 * through a share chooser.
 */
package com.alnelia.raise;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class WebContainer extends WebView {

    /**
     * Receives asset page URIs so the host can load them; handleUri never loads them into this
     * view itself.
     */
    interface GoToAnotherPageListener{
        void onGoToAnotherPage(Uri uri);
    }

    private GoToAnotherPageListener gotoAnotherPageListener;

    public WebContainer(Context context) {
        super(context);
        init();
    }

    public WebContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 third-party cookies are set per WebView; older versions only have the global
        // accept switch.
        if( Build.VERSION.SDK_INT >= 21 ){
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
        else {
            cookieManager.setAcceptCookie(true);
        }

        this.setWebChromeClient(new WebChromeClient());
        this.setWebViewClient(new WVClient());

        WebSettings mWebSettings = getSettings();
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setAppCachePath("");
        // 5 * 1024 * 1024 is 5 MiB; the calls below set the same options again, and the later
        // values are the ones in force.
        mWebSettings.setAppCacheMaxSize(5 * 1024 * 1024);
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //NEVER USE CACHE
        mWebSettings.setAppCacheEnabled(false);
        mWebSettings.setAppCachePath("");
        mWebSettings.setAppCacheMaxSize(0);
        // LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setEnableSmoothTransition(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setLightTouchEnabled(true);
        mWebSettings.setSupportMultipleWindows(false);
        mWebSettings.setUseWideViewPort(true);
        // Pages loaded from file URLs may read other file URLs, but not content from other
        // origins.
        mWebSettings.setAllowFileAccessFromFileURLs(true);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String vUrl, String vUserAgent, String vContentDisposition, String vMimetype, long vContentLength) {
                try {
                    // Fixed name in the external cache, so each download overwrites the previous
                    // image.
                    File lTheChartFile = new File(getContext().getExternalCacheDir(), "graph.jpg");
                    try {
                        // Only base64 data URLs with this exact prefix are decoded. Other URLs
                        // skip straight to the share intent, which then attaches whatever
                        // graph.jpg already holds.
                        if (vUrl.startsWith("data:image/octet-stream;base64,")) {
                            String lDecodableString = vUrl.substring("data:image/octet-stream;base64,".length());
                            byte[] lDecodedBytes = Base64.decode(lDecodableString, Base64.DEFAULT);
                            Bitmap lBitmap = BitmapFactory.decodeByteArray(lDecodedBytes, 0, lDecodedBytes.length);
                            FileOutputStream lOutputStrem = null;

                            try {

                                // The canvas is 10% larger and the image is drawn at 5% offsets,
                                // leaving a white border. For example, 200x100 becomes 220x110
                                // drawn at (10,5), giving 10 px left and right and 5 px top and
                                // bottom.
                                int lAddWidth = (int) (lBitmap.getWidth() * 1.1);
                                int lAddHeight = (int) (lBitmap.getHeight() * 1.1);

                                Bitmap lFinalBitmap = Bitmap.createBitmap(lAddWidth, lAddHeight, lBitmap.getConfig());

                                Canvas canvas = new Canvas(lFinalBitmap);
                                canvas.drawColor(Color.parseColor("#ffffff"));

                                canvas.drawBitmap(lBitmap, (int)(lBitmap.getWidth()*0.05), (int)(lBitmap.getHeight()*0.05), null);

                                lOutputStrem = new FileOutputStream(lTheChartFile);
                                // Written as JPEG at quality 90 to the cache file that the share
                                // intent attaches.
                                lFinalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, lOutputStrem);
                                ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
                                lFinalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, lOutputStream);

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if(lOutputStrem != null) {
                                    lOutputStrem.close();
                                }
                            }
                        }

                        Intent lIntent = new Intent(Intent.ACTION_SEND);
                        lIntent.setType("plain/text");
                        lIntent.putExtra(Intent.EXTRA_SUBJECT, "RAISE");
                        lIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(lTheChartFile));
                        getContext().startActivity(Intent.createChooser(lIntent, "Sending email..."));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openExternally(Uri vUri){
        try {
            Intent lIntent = new Intent(Intent.ACTION_VIEW, vUri);
            // NEW_TASK lets the start succeed from a non-activity context. If no app handles the
            // URI, the exception is swallowed and nothing happens.
            lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(lIntent);
        } catch (Exception e) {
        }
    }

    public void setGoToAnotherPageListener(GoToAnotherPageListener vGoToAnotherPageListener){
        gotoAnotherPageListener = vGoToAnotherPageListener;
    }

    public class WVClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String vUrl) {
            // Returns false, letting the WebView load the URL itself, only when parsing or
            // handling throws.
            try {
                Uri lUri = Uri.parse(vUrl);
                return handleUri(view, lUri);
            }catch (Exception vEx){

            }
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and up the request already carries a parsed Uri, so it goes straight to
            // handleUri.
            return handleUri(view, request.getUrl());
        }

        /**
         * Always returns true, so the WebView never follows a link on its own; a null or
         * scheme-less URI is simply dropped.
         */
        private boolean handleUri(WebView view, Uri uri) {
            if(uri != null){
                String lScheme = uri.getScheme();
                String lPath = uri.getPath();

                if(lScheme == null){
                    return true;
                }

                if(lScheme.equals("file")){
                    if(lPath.startsWith("/android_asset/content/")){
                        // Cuts the 15-character "/android_asset/" so the path is relative to the
                        // asset root, e.g. "/android_asset/content/pages/a.html" becomes
                        // "content/pages/a.html".
                        String lNecFilePath = lPath.substring(15); //no prepend slash

                        //split by last slash to obtain name and path
                        String lPathForList = "";
                        String lNecName = lNecFilePath;
                        // For "content/pages/a.html" the last slash is at 13, giving the name
                        // "a.html" and the folder "content/pages"; with no slash the folder stays
                        // empty, meaning the asset root.
                        int lPos = lNecFilePath.lastIndexOf("/");
                        if(lPos > -1){
                            lNecName = lNecFilePath.substring(lPos + 1);//no slash here
                            lPathForList = lNecFilePath.substring(0, lPos);
                        }

                        //check existence
                        AssetManager lAssetManager = getContext().getAssets();
                        try {
                            String[] lList = lAssetManager.list(lPathForList);
                            List<String> lList2 = Arrays.asList(lList);
                            // Only an asset that exists in the listed folder is reported; a
                            // missing one leaves the current page in place.
                            if(lList2.contains(lNecName)){
                                if(gotoAnotherPageListener != null){
                                    gotoAnotherPageListener.onGoToAnotherPage(uri);
                                }
                            }
                        }catch (IOException ioEx){
                            ioEx.printStackTrace();
                        }
                    }
                }
                else if(lScheme.equals("http")){
                    openExternally(uri);
                }
                else if(lScheme.equals("https")){
                    // The last segment stays null for a URI with no path, and then no file-type
                    // check applies.
                    List<String> lSegments = uri.getPathSegments();
                    String lLastPathSecment = null;
                    if(lSegments.size() > 0) {
                        lLastPathSecment = lSegments.get(lSegments.size()-1);
                    }

                    String lRealUrl = uri.toString();
                    if(lRealUrl.startsWith("file:///android_asset/content/")){
                        if(lLastPathSecment != null){
                            // Media files go to an external player, .html pages go to the
                            // listener, and any other type is ignored.
                            if (lLastPathSecment.endsWith(".mp4") ||
                                    lLastPathSecment.endsWith(".mp3")) {
                                openExternally(uri);
                            }
                            else if(lLastPathSecment.endsWith(".html")){
                                gotoAnotherPageListener.onGoToAnotherPage(uri);
                            }
                        }
                    }
                    else {
                        // Any other https link opens in another app.
                        openExternally(uri);
                    }
                }
                else if(lScheme.equals("data")){
                    String lUrl = uri.toString();
                    // Drops the 5-character "data:" scheme prefix before splitting at commas.
                    String lUrlCutted = lUrl.substring(5);
                    String[] lSplit = lUrlCutted.split(",");
                    int lSize = lSplit.length;
                    if(lSize > 1) {
                        String lHeader = lSplit[0];
                        if (lHeader.equals("data:image/octet-stream;base64,")) {
                            String lContent = lSplit[1];
                            int lLen = lContent.length();
                        }
                    }

                    // Every data URI is handed to another app, whatever its header.
                    openExternally(uri);
                }
            }

            return true;
        }
    }
}
