/*
 * Holds a download address, parsed once into a Uri, together with a fixed label.
 */
package app.fragments;

import android.net.Uri;

public class DownloadRequest {

    public String label;
    public Uri uri;

    public DownloadRequest(String url)
        {
        uri=Uri.parse(url);
        label="Téléchargement";
        }


}
