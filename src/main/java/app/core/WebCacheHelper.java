/*
 * Shows an image stored in the app's "cartes" cache subdirectory inside a WebView. loadImage
 * builds an asset-loader URL under the m60cache path segment and maps that path prefix to the
 * cache directory. It also installs a WebViewClient that sends every request through the loader,
 * then loads the URL. The WebView's own cache is turned off, so each load reads the current file.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.braleno.meteo60.Meteo60;

import java.io.File;

public final class WebCacheHelper {
    public static final WebCacheHelper INSTANCE = new WebCacheHelper();
    public static final String cachePathSegment = "m60cache";

    public static final File getCacheDirectory(Context context) {
        // mkdir creates only this last directory, under the existing app cache dir.
        File file = new File(context.getCacheDir(), "cartes");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public static final void loadImage(WebView webview, String image) {
        Context context = Meteo60.getAppContext();
        Uri uri = new Uri.Builder()
            .scheme("https")
            .authority("appassets.androidplatform.net")
            .appendPath(cachePathSegment)
            .appendPath(image)
            .build();

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler(File.separator + cachePathSegment + File.separator, new WebViewAssetLoader.InternalStoragePathHandler(context, getCacheDirectory(context)))
            .build();

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for paths outside its handlers, letting the WebView load
                // those normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Older-API overload taking a string URL, routed to the same loader.
                return loader.shouldInterceptRequest(Uri.parse(url));
            }
        });

        // LOAD_NO_CACHE makes a rewritten file with the same name show its new content.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.loadUrl(uri.toString());
    }
}
